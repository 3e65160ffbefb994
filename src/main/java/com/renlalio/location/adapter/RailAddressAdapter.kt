/*
 * Shows a list of rail address entries, each with its remark, place text and a 1-based serial
 * number. Taps and delete presses go back to the owner through two callbacks. The owner replaces
 * the whole list with setData. After handling a delete, the owner calls removeItem, which animates
 * the row out and redraws the remaining numbers.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.RailAddressBean

class RailAddressAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val listData = ArrayList<RailAddressBean>()

    var clickItem: ((RailAddressBean) -> Unit)? = null
    var deleteAction: ((RailAddressBean) -> Unit)? = null

    fun setData(list: List<RailAddressBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Finds the bean by equality, and a bean not in the list is ignored. nullAction runs only when
     * this removal empties the list.
     */
    fun removeItem(railAddressBean: RailAddressBean, nullAction: (() -> Unit)? = null) {
        val index = listData.indexOf(railAddressBean)
        if (index == -1) {
            return
        }
        listData.removeAt(index)
        notifyItemRemoved(index)
        // Rebinds every row after the removed one so their serial numbers shift down. Removing
        // index 1 of 4 rebinds the two rows now at 1 and 2.
        notifyItemRangeChanged(
            index,
            listData.size - index
        )
        if (listData.isEmpty() && nullAction != null) {
            nullAction()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BaseViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_rail_address_new, parent, false)
        )

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val bean = listData[position]
        holder.setText(R.id.remarkContent, bean.remark)
            .setText(R.id.addressContent, bean.place_str)
            .itemView.setOnClickListener {
                clickItem?.invoke(bean)
            }
        holder.setText(R.id.serialNumber,(position + 1).toString())
        holder.getView<View>(R.id.deleteAddress).setOnClickListener {
            deleteAction?.invoke(bean)
        }
    }

    override fun getItemCount() = listData.size


}
