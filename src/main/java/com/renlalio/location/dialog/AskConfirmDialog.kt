/*
 * A two-button confirm dialog whose layout is set in init, so the setters can write into its views
 * at any time after construction.
 */
package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.renlalio.location.R

/**
 * 确认对话框：标题、内容、取消和确认。确认只调用 positiveListener，由它决定是否关闭。
 */
class AskConfirmDialog(context: Context) :
    Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar) {

    private var positiveListener: (() -> Unit)? = null

    init {
        setContentView(R.layout.dialog_ask_confirm)
        findViewById<TextView>(R.id.askCancel).setOnClickListener { dismiss() }
        // With no listener set, confirm does nothing and the dialog stays open.
        findViewById<TextView>(R.id.askConfirm).setOnClickListener { positiveListener?.invoke() }
    }

    /**
     * Writes into the layout's title view instead of the window title.
     */
    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.askTitle).text = title
    }

    fun setMsg(msg: String) {
        findViewById<TextView>(R.id.askMsg).text = msg
    }

    fun setPositiveListener(action: () -> Unit) {
        positiveListener = action
    }
}
