/*
 * Builds a plain Dialog in code holding a spinner and a title line; the setters return this, so
 * calls chain before show, and dismiss closes the same dialog.
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoadingDialog(context: Context) {
    private val titleText = TextView(context)
    private val dialog = Dialog(context).apply {
        setContentView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Raw pixels, not converted through dp2Px.
            setPadding(40, 40, 40, 40)
            addView(ProgressBar(context))
            addView(titleText)
        })
    }

    fun setTitleText(text: String): LoadingDialog {
        titleText.text = text
        return this
    }

    fun setCancelable(b: Boolean): LoadingDialog {
        dialog.setCancelable(b)
        return this
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
