/*
 * Lists urgent contacts by their fred_phone value and reports delete presses to the owner through
 * deleteAction. The owner swaps the whole list with setData and can read a snapshot back with
 * getData.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.UrgentBean

class UrgentAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val listData = ArrayList<UrgentBean>()

    var deleteAction: ((UrgentBean) -> Unit)? = null

    /**
     * Returns a copy, so changing the result does not alter the rows shown.
     */
    fun getData(): List<UrgentBean> = listData.toList()

    fun setData(list: List<UrgentBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BaseViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_urgent, parent, false)
        )

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = listData[position]
        holder.setText(R.id.urgentLabel, bean.fred_phone)
        // The listener is reset on every bind, so a recycled view reports the bean of its current
        // row.
        holder.getView<View>(R.id.urgentDelete).setOnClickListener {
            deleteAction?.invoke(bean)
        }
    }

    override fun getItemCount() = listData.size


}
