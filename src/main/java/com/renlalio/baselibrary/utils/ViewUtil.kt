/*
 * View helpers: dp-to-pixel conversion, full-width transparent dialogs, child iteration and
 * phone-number cleanup.
 */
package com.renlalio.baselibrary.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import com.renlalio.baselibrary.BaseConstant

fun Float.dp2Px(): Int = dp2Px(this).toInt()

/**
 * Scales by density, e.g. 12dp at density 3.0 gives 36; the Float form truncates, so 0.5dp gives
 * 1.
 */
fun dp2Px(dp: Float): Float = dp * BaseConstant.displayMetrics.density

/**
 * 全宽、透明背景、无内边距的对话框，尚未显示
 */
fun createDialog(context: Context, layout: Int): Dialog = Dialog(context).apply {
    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
    window?.decorView?.setPadding(0, 0, 0, 0)
    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    setContentView(layout)
}

fun Activity.createDialog(layout: Int): Dialog = createDialog(this, layout)

/**
 * 由 block 设置内容并显示
 */
fun showCustomDialog(context: Context, block: Dialog.() -> Unit) {
    // Unlike createDialog this sets no layout width and does not call show, so block has to.
    Dialog(context).apply {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
    }.block()
}

fun ViewGroup.forEach_(action: (View) -> Unit) {
    for (i in 0 until childCount) action(getChildAt(i))
}

/**
 * 只留数字，去掉 +86 / 86 前缀
 */
fun formatPhoneNum(num: String): String {
    val digits = num.filter { it in '0'..'9' }
    // E.g. an 11-digit number written with +86 gives 13 digits and loses the 86; a 0086 prefix
    // gives 15 digits and is kept whole.
    return if (digits.length == 13 && digits.startsWith("86")) digits.substring(2) else digits
}
