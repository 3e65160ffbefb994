/*
 * Short and long toast helpers for a Context or a Fragment.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.Fragment

fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/**
 * Gives the extension a JVM name that does not clash with the top-level toast.
 */
@JvmName("contextToast")
fun Context.toast(msg: String) = toast(this, msg)

fun Fragment.toast(msg: String) {
    // A detached fragment shows no toast.
    context?.let { toast(it, msg) }
}

fun Context.longToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
