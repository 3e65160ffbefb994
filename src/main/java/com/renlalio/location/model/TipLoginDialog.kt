/*
 * Builds the dialog shown to a user who is not logged in: one button starts login through the
 * activity's HomeActivityViewModel and closes the dialog, the other only closes it.
 */
package com.renlalio.location.model

import android.app.Dialog
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.location.R

/**
 * 未登录提示：去登录或取消
 */
fun createTipLoginDialog(activity: ComponentActivity, viewModel: HomeActivityViewModel): Dialog =
    createDialog(activity, R.layout.dialog_tip_login).apply {
        findViewById<TextView>(R.id.tipToLogin).setOnClickListener {
            viewModel.oneClickLogin.getLoginToken()
            dismiss()
        }
        findViewById<TextView>(R.id.tipCancel).setOnClickListener { dismiss() }
    }
