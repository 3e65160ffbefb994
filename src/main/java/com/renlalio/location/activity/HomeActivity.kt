/*
 * Hosts the four main tabs in a pager and starts location updates when permission allows. At
 * creation it calls visitorLogin, requests server switches, wires each tab to its page and keeps
 * exactly one tab selected. Any permission result rechecks coarse location and starts the service
 * once it is granted.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.MyViewPager
import com.renlalio.location.R
import com.renlalio.location.fragment.HomeFragment
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.service.LocationUpdateService

/**
 * 主界面：亲友、地图、紧急联系人、我的 四个页签
 */
class HomeActivity : AppCompatActivity(R.layout.activity_home) {

    /**
     * Order must match the tab ids below: tab i shows fragments[i].
     */
    private val fragments: List<Fragment> = listOf(HomeFragment(), LocationFragment(), UrgentFragment(), MyFragment())

    private val tabs by lazy {
        listOf(R.id.tabHome, R.id.tabLocation, R.id.tabUrgent, R.id.tabMy).map { findViewById<TextView>(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserInfo2.visitorLogin()
        PagerEnum.requestSwitch()
        val pager = findViewById<MyViewPager>(R.id.homeViewPager)
        // Keeps every other page alive, e.g. 4 fragments give 3, so switching tabs does not
        // rebuild them.
        pager.offscreenPageLimit = fragments.size - 1
        // Only the visible page is resumed; the others stay started.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = fragments.size
            override fun getItem(position: Int) = fragments[position]
        }
        tabs.forEachIndexed { index, tab ->
            tab.setOnClickListener {
                // Passing false jumps to the page without the scroll animation.
                pager.setCurrentItem(index, false)
                tabs.forEach { it.isSelected = it == tab }
            }
        }
        tabs[0].isSelected = true
        startLocationService()
    }

    private fun startLocationService() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationUpdateService.startOneSelf(this) { }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Ignores the request code and the results and rechecks the permission itself.
        startLocationService()
    }
}
