/*
 * Builds one pager page and one tab per MessageType, in enum order. Tabs are made in code and
 * share the row equally. Each tab shows its page's new-message count through the fragment's
 * observer, and the selected tab takes one text color while the rest take another.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.location.R
import com.renlalio.location.fragment.MessageFragment

/**
 * 消息：每种消息类型一页，页签上显示新消息数
 */
class MessageActivity : AppCompatActivity(R.layout.activity_message) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val types = MessageFragment.MessageType.values()
        val pager = findViewById<ViewPager>(R.id.messagePager)
        val adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = types.size
            override fun getItem(position: Int): Fragment = MessageFragment.newInstance(types[position])
        }
        pager.adapter = adapter
        // Every page keeps its view, so each keeps counting its new messages.
        pager.offscreenPageLimit = types.size

        val tabRow = findViewById<LinearLayout>(R.id.messageTabs)
        // instantiateItem returns the page the fragment manager already holds (also after a
        // recreation), so the badges follow the pages that are shown.
        adapter.startUpdate(pager)
        // A count above 0 shows as label(n), e.g. 3 gives label(3); 0 restores the plain label.
        val tabs = types.mapIndexed { index, type ->
            val tab = TextView(this).apply {
                text = type.label
                gravity = Gravity.CENTER
                // 12dp top and bottom, converted to pixels by density.
                setPadding(0, 12F.dp2Px(), 0, 12F.dp2Px())
                setOnClickListener { pager.currentItem = index }
            }
            // Zero width with weight 1 splits the row evenly, e.g. with 3 types each tab gets a
            // third.
            tabRow.addView(tab, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            (adapter.instantiateItem(pager, index) as MessageFragment).observerNewMsg(this) { n ->
                tab.text = if (n > 0) "${type.label}($n)" else type.label
            }
            tab
        }
        // Commits the transaction that instantiateItem opened, so the fragments are added now.
        adapter.finishUpdate(pager)

        // toInt keeps the ARGB bits of these Long literals, which exceed Int range.
        val selectTab = { position: Int ->
            tabs.forEachIndexed { i, tab ->
                tab.setTextColor(if (i == position) 0xFF285FF5.toInt() else 0xFF333333.toInt())
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = selectTab(position)
        })
        // Colors the tab for the current page; later changes come through the listener.
        selectTab(pager.currentItem)
    }
}
