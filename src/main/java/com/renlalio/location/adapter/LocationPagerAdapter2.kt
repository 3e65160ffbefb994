/*
 * Binds UserBean entries to location cards that show the first characters of the mobile number, a
 * date, the remark and the last address, with a track button on each card. setData replaces the
 * adapter's own copy of the list. getCurrentItem lets the owner read the bean at a position and
 * throws if the position is out of range. Clicks and the current user's permission area are passed
 * out through nullable callback properties.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView

class LocationPagerAdapter2(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    private val listData = ArrayList(listData)

    /**
     * Reads from the adapter's copy with no bounds check, so the position must be in the range 0
     * until itemCount.
     */
    fun getCurrentItem(position: Int): UserBean {
        return listData[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflate =
            LayoutInflater.from(parent.context).inflate(R.layout.item_location_friend_item, parent, false)
        return BaseViewHolder(inflate)
    }

    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The scale is reset to 1 only when exactly one card exists; with more cards, any scale
        // already on the view is left unchanged.
        if (itemCount == 1) {
            holder.itemView.scaleX = 1.0F
            holder.itemView.scaleY = 1.0F
        }
        val bean = listData[position]
        // Shows the first three characters of user_mobile, or all of them if the string is
        // shorter.
        holder.setText(R.id.myselfIcon, bean.user_mobile.take(3))
        // Keeps the first ten characters of create_time; a longer timestamp string is cut to its
        // first ten characters.
        holder.setText(R.id.lastDate, bean.create_time.take(10))
        holder.setText(R.id.myselfLabel, bean.remark)
        holder.getView<TextView>(R.id.currentLocation).text = "最后位置:${bean.address}"
        // Only the current user's card gives its switcher views to notPermissionAction; this
        // branch has no else, so other cards are left as they are.
        if (bean == HomeViewModel.myselfUserBean) {
            val notPermissionSwitcher = holder.getView<ViewSwitcher>(R.id.notPermissionSwitcher)
            notPermissionAction?.invoke(notPermissionSwitcher, holder.getView<View>(R.id.notPermission))
        }
        val mosaicTextView = holder.getView<MosaicTextView>(R.id.currentLocation)
        // Uses the same rule as the friend list: only position 0 stays clear unless VIP use is
        // allowed.
        mosaicTextView.setMosaic(position != 0 && !UserInfo2.isCanUseVip())
        holder.getView<View>(R.id.myTrack).setOnClickListener {
            // The statistics event is recorded before the callback, so it is counted even when
            // toSeeAction is null.
            clickStatistics(BaseConstant.s40001_map_track)
            toSeeAction?.invoke(bean)
        }
    }

    var addFriendsAction: ((UserBean) -> Unit)? = null
    var toSeeAction: ((UserBean) -> Unit)? = null
    var preAction: ((UserBean) -> Unit)? = null
    var nextAction: ((UserBean) -> Unit)? = null
    var myItemViewAction: ((TextView) -> Unit)? = null
    var notPermissionAction: ((ViewSwitcher, View) -> Unit)? = null

    override fun getItemCount(): Int {
        return listData.size
    }

}
