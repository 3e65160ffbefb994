/*
 * Shows an explanation dialog first and asks the system only when the positive button is pressed;
 * the negative button just closes it, so no result callback follows. The fragment form sends the
 * result to the fragment's onRequestPermissionsResult, the Activity form to the activity's.
 */
package com.renlalio.baselibrary.utils

import android.app.Activity
import android.app.AlertDialog

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

/**
 * 先说明用途，同意后再申请；结果回到 fragment 的 onRequestPermissionsResult
 */
fun requestPermission(fragment: Fragment, perms: Array<String>, msg: String, requestCode: Int = 1) {
    AlertDialog.Builder(fragment.requireContext())
        .setTitle("提示")
        .setMessage(msg)
        .setPositiveButton("允许") { _, _ -> fragment.requestPermissions(perms, requestCode) }
        .setNegativeButton("不允许") { _, _ -> }
        .show()
}

/**
 * 结果回到 activity 的 onRequestPermissionsResult
 */
fun Activity.requestPermission(perms: Array<String>, msg: String, requestCode: Int) {
    AlertDialog.Builder(this)
        .setTitle("提示")
        .setMessage(msg)
        .setPositiveButton("允许") { _, _ -> ActivityCompat.requestPermissions(this, perms, requestCode) }
        .setNegativeButton("不允许") { _, _ -> }
        .show()
}
