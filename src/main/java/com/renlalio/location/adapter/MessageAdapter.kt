/*
 * Shows a list of MessageBean entries, each with its own layout chosen from the message's type and
 * status. getItemViewType turns each message into a negative code from LayoutType,
 * onCreateViewHolder inflates the layout for that code, and onBindViewHolder works out the code
 * again to fill in the views. Any other type maps to 0, which gets an empty View and no binding.
 * The agree and reject buttons on unhandled friend requests send their message out through
 * nullable callbacks.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.MessageBean

class MessageAdapter(listData: List<MessageBean>) : RecyclerView.Adapter<BaseViewHolder>() {

    private var listData: List<MessageBean> = listData

    fun setData(data: List<MessageBean>) {
        this.listData = data
        notifyDataSetChanged()
    }

    /**
     * Finds the message by equals in the current list and refreshes only that row; a message not
     * in the list does nothing.
     */
    fun itemChange(message: MessageBean) {
        val index = listData.indexOf(message)
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    /**
     * The codes are negative, so 0 stays free for unknown messages. urgent and reminder use the
     * same layout but have different codes, so onBindViewHolder can give them different labels.
     */
    enum class LayoutType(val type: Int, val layout: Int) {
        sys(-1, R.layout.item_message_sys),
        friendHandled(-2, R.layout.item_message_friends_handled),
        friendUnhandled(-3, R.layout.item_message_friends_unhandled),
        urgent(
            -4, R.layout.item_message_notice
        ),
        reminder(-5, R.layout.item_message_notice)
    }

    override fun getItemViewType(position: Int): Int {
        // A position outside the list gets code 0 instead of throwing.
        if (position < 0 || position >= listData.size) {
            return 0
        }
        val messageBean = listData[position]
        // For example, type 1 with status 1 gives -3 (unhandled), type 1 with any other status
        // gives -2 (handled), and type 5 gives 0.
        return when (messageBean.type) {
            1 -> {
                if (messageBean.status == 1) {
                    LayoutType.friendUnhandled.type
                } else {
                    LayoutType.friendHandled.type
                }
            }
            2 -> LayoutType.urgent.type
            3 -> LayoutType.sys.type
            4 -> LayoutType.reminder.type
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Code 0 matches no entry, so layoutType is null and a plain empty View is used instead of
        // inflating a layout.
        val layoutType = LayoutType.values().find { it.type == viewType }
        var view = layoutType?.layout?.let { LayoutInflater.from(parent.context).inflate(it, parent, false) }
        if (view == null) {
            view = View(parent.context)
        }
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The type is worked out again from the data instead of being read from the holder; this
        // matches the code the holder was created with only if the message has not changed since
        // then.
        val viewType = getItemViewType(position)
        val layoutType = LayoutType.values().find { it.type == viewType }
        val messageBean = listData[position]
        when (layoutType) {
            LayoutType.sys -> {
                holder.setText(R.id.msgLabel, "系统消息")
                holder.setText(R.id.msgContent, messageBean.textContent)
                holder.setText(R.id.msgData, messageBean.showTime ?: "")
            }
            LayoutType.reminder -> {
                holder.setText(R.id.msgLabel, "地点提醒")
                holder.setText(R.id.msgContent, messageBean.textContent)
                holder.setText(R.id.msgData, messageBean.showTime ?: "")
            }
            LayoutType.friendHandled -> {
                holder.setText(R.id.msgLabel, "好友请求")
                holder.setText(R.id.msgContent, messageBean.textContent)
                holder.setText(R.id.msgData, messageBean.showTime ?: "")
                val textView = holder.getView<TextView>(R.id.requestResult)
                // The selected state follows isAgree, so the view's selected styling and its text
                // both show the same outcome.
                textView.isSelected = messageBean.isAgree
                if (messageBean.isAgree) {
                    textView.text = "已同意"
                } else {
                    textView.text = "已拒绝"
                }
            }
            LayoutType.friendUnhandled -> {
                holder.setText(R.id.msgLabel, "好友请求")
                holder.setText(R.id.msgContent, messageBean.textContent)
                holder.setText(R.id.msgData, messageBean.showTime ?: "")
                // Requests sent by the current user hide the buttons, and no listeners are set for
                // them.
                if (messageBean.isMySelfSend) {
                    holder.getView<View>(R.id.handledView).visibility = View.GONE
                } else {
                    holder.getView<View>(R.id.handledView).visibility = View.VISIBLE
                    holder.getView<View>(R.id.rejectBtn).setOnClickListener { rejectAction?.invoke(messageBean) }
                    holder.getView<View>(R.id.agreeBtn).setOnClickListener { agreeAction?.invoke(messageBean) }
                }
            }
            LayoutType.urgent -> {
                holder.setText(R.id.msgLabel, "紧急消息")
                holder.setText(R.id.msgData, messageBean.showTime ?: "")
                holder.setText(R.id.msgContent, messageBean.textContent)
            }
            // Rows with an unknown type stay as the empty View and are not bound.
            null -> {
            }
        }
    }

    /**
     * These are called with the message of the row whose button was clicked; while they are null,
     * clicks do nothing.
     */
    var rejectAction: ((MessageBean) -> Unit)? = null
    var agreeAction: ((MessageBean) -> Unit)? = null
    override fun getItemCount(): Int {
        return listData.size
    }

}
