/*
 * Shows UserBean entries as friend rows in a RecyclerView. It keeps its own copy of the list:
 * setData replaces that copy, and removeItem and notifyItemChanged find an entry in it by
 * equality. Clicks and the current user's permission area are passed out through nullable callback
 * properties set by the owner; a callback left null makes that click do nothing. The row equal to
 * HomeViewModel.myselfUserBean has its menu hidden and is the only row handed to
 * notPermissionAction.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView

class FriendAdapter(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * ArrayList(listData) copies the constructor list, so changes the caller makes to its own list
     * later do not reach the adapter, and removeItem can change this copy.
     */
    private val listData = ArrayList(listData)

    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_home_friend, parent, false)
        )
    }

    /**
     * Read once, on first access during binding, and kept after that, so any later value of
     * HomeViewModel.myselfUserBean is not seen by this adapter.
     */
    private val myselfUserBean by lazy { HomeViewModel.myselfUserBean }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // A position past the end of the list leaves the recycled row in place but invisible, and
        // skips all binding.
        if (listData.size > position) {
            holder.itemView.visibility = View.VISIBLE
        } else {
            holder.itemView.visibility = View.INVISIBLE //占位
            return
        }
        val bean = listData[position]
        holder.setText(R.id.friendItemName, bean.remark)
        holder.setText(R.id.friendItemDate, bean.showTime ?: "")
        holder.setText(R.id.lastAddress, bean.address)
        val mosaicTextView = holder.getView<MosaicTextView>(R.id.lastAddress)
        // Every row except the first is blurred unless VIP use is allowed. For example, without
        // VIP, position 0 is shown clearly and position 2 is blurred.
        mosaicTextView.setMosaic(position != 0 && !UserInfo2.isCanUseVip())
        // The icon text is the first three characters of the remark. A shorter remark, such as two
        // characters, is shown whole.
        holder.setText(R.id.friendItemIcon, bean.remark.take(3))
        holder.getView<View>(R.id.friendTrack).setOnClickListener {
            friendTrackAction?.invoke(
                bean
            )
        }
        val friendMenu = holder.getView<View>(R.id.friendMenu)

        // Rows are recycled, so visibility is set in both branches; setting it only for the
        // current user's row would leave a reused row hidden.
        if (bean == myselfUserBean) {
            friendMenu.visibility = View.GONE
        } else {
            friendMenu.visibility = View.VISIBLE
        }
        friendMenu.setOnClickListener { menuSettingAction?.invoke(bean) }
        // Only the current user's row gives its switcher and notPermission view to the callback;
        // other rows never call it.
        if (bean == myselfUserBean) {
            val notPermissionSwitcher = holder.getView<ViewSwitcher>(R.id.notPermissionSwitcher)
            notPermissionAction?.invoke(notPermissionSwitcher, holder.getView<View>(R.id.notPermission))
        }
    }

    var friendTrackAction: ((UserBean) -> Unit)? = null
    var reRemarksAction: ((UserBean) -> Unit)? = null
    var deleteFriendAction: ((UserBean) -> Unit)? = null
    var seeSetAction: ((UserBean) -> Unit)? = null
    var notPermissionAction: ((ViewSwitcher, View) -> Unit)? = null

    var menuSettingAction: ((UserBean) -> Unit)? = null

    /**
     * indexOf compares with equals and returns the first match; a bean not in the list returns -1,
     * and then nothing is refreshed.
     */
    fun notifyItemChanged(userBean: UserBean) {
        val index = listData.indexOf(userBean)
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    /**
     * The item is removed from the copy before notifyItemRemoved is called, so the positions
     * RecyclerView sees match the list afterwards.
     */
    fun removeItem(userBean: UserBean) {
        val index = listData.indexOf(userBean)
        if (index != -1) {
            listData.removeAt(index)
            notifyItemRemoved(index)
        }
    }
}
