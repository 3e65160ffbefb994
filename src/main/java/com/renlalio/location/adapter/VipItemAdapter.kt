/*
 * Shows membership plans as selectable cards, each with a description, current price and
 * struck-through original price. The chosen plan is tracked in the currentIndex LiveData, which
 * starts at 0, so the first plan is selected before any tap. A tap stores the new position,
 * rebinds the previously selected card so it loses its selected state, and marks the tapped view
 * selected directly. Observers of currentIndex can read which plan is chosen.
 */
package com.renlalio.location.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.activity.OpenMemberActivity

class VipItemAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val listData = ArrayList<OpenMemberActivity.VipList>()
    var currentIndex = MutableLiveData(0)
    fun setData(list: List<OpenMemberActivity.VipList>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_vip_list_new, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

        // Only position 0 gets text in the tuijian label. Every later position hides the label but
        // keeps its space.
        when (position) {
            0 -> {
                holder.getView<TextView>(R.id.tuijian).text = "最划算"
            }
            1 -> {
                holder.getView<View>(R.id.tuijian).visibility = View.INVISIBLE
            }
            else -> {
                holder.getView<View>(R.id.tuijian).visibility = View.INVISIBLE
            }
        }
        val plan = listData[position]
        holder.setText(R.id.vipGrade, plan.describe)
            .setText(R.id.vipPrice, "￥${plan.now_price}")
        val old = holder.getView<TextView>(R.id.old)
        // Assigning flags replaces any other paint flags with strike-through alone.
        old.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        old.text = "原价￥${plan.original_price}"
        // Binding restores the selected state from currentIndex, so recycled views match the
        // stored choice.
        holder.itemView.setSelected(currentIndex.value == position)
        holder.itemView.setOnClickListener {
            val previousIndex = currentIndex.value ?: 0
            currentIndex.value = position
            notifyItemChanged(previousIndex)
            it.setSelected(true)
        }


    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
