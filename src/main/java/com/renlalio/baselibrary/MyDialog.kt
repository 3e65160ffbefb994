/*
 * A full-width dialog built from dialog_my, with two button modes held in a ViewSwitcher: cancel
 * plus confirm, or a single ok button. Callers set the texts and optional cancel or confirm
 * callbacks. Each button runs its callback, if one is set, and then dismisses the dialog.
 */
package com.renlalio.baselibrary

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import android.widget.ViewSwitcher

class MyDialog(context: Context) : Dialog(context){

    init {
        // A transparent background and zero padding remove the default dialog frame, so the layout
        // can span the screen width.
        window?.decorView?.setBackgroundColor(0)
        window?.decorView?.setPadding(0,0,0,0)
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)

        // The content is set in init so the setters below can find their views before show() is
        // called.
        setContentView(R.layout.dialog_my)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.decorView?.setPadding(0,0,0,0)
        window?.decorView?.setBackgroundColor(0)
        window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        findViewById<View>(R.id.cancel_action).setOnClickListener {
            // Callbacks are read at click time, so actions set after show() still take effect.
            cancelAction?.invoke()
            dismiss()
        }
        findViewById<View>(R.id.confirm).setOnClickListener {
            confirmAction?.invoke()
            dismiss()
        }
        findViewById<View>(R.id.ok).setOnClickListener {
            // ok shares confirmAction with confirm, so either mode runs the same callback.
            confirmAction?.invoke()
            dismiss()
        }
    }


    /**
     * false 显示取消和确定
     * true 显示 好的
     */
    fun isConfirm(b: Boolean){
        // The switcher flips only when the wanted mode differs from the shown one. For example,
        // b=true with ok showing gives true xor true = false, so nothing happens; b=false with ok
        // showing gives false xor true = true, so it switches to the two-button view.
        if (b xor ( findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView == findViewById<TextView>(R.id.ok)))
            findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
    }

    fun setTitle(text:String){
        findViewById<TextView>(R.id.titleContent).text = text
    }

    fun setContextText(text:String){
        findViewById<TextView>(R.id.contentText).text = text
    }

    private var cancelAction:(()->Unit)?=null

    fun setCancelAction(action:()->Unit){
        this.cancelAction = action
    }

    private var confirmAction:(()->Unit)?=null

    fun setConfirmAction(action:()->Unit){
        this.confirmAction = action
    }


    fun setConfirmText(text: String){
        findViewById<TextView>(R.id.confirm)?.text = text
        findViewById<TextView>(R.id.ok)?.text = text
    }

    fun setCancelText(text: String){
        findViewById<TextView>(R.id.cancel_action)?.text = text
    }


}
