/*
 * Picks the message and the button label by type at construction; for both types the button only
 * dismisses, so nothing else happens on tap.
 */
package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.renlalio.location.R

/**
 * 会员提示：leave 为放弃开通时的挽留，location 为查看位置需要会员。唯一的按钮关闭对话框。
 */
class PayTipDialog(context: Context, type: PayTipType) :
    Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar) {

    enum class PayTipType { leave, location }

    init {
        setContentView(R.layout.dialog_pay_tip)
        // Exhaustive over the enum, so a new type must add its message here.
        findViewById<TextView>(R.id.payTipMsg).text = when (type) {
            PayTipType.leave -> "确定要放弃开通会员吗？开通会员后即可查看好友的位置和轨迹，并使用紧急求助等全部功能。"
            PayTipType.location -> "查看好友的位置需要开通会员，开通会员后即可查看好友的位置和轨迹。"
        }
        findViewById<TextView>(R.id.payTipOk).apply {
            text = if (type == PayTipType.leave) "继续开通" else "知道了"
            setOnClickListener { dismiss() }
        }
    }
}
