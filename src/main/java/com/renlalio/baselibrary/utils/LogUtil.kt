/*
 * Writes info or error lines to Logcat, logging "null" for a null message.
 */
package com.renlalio.baselibrary.utils

import android.util.Log

fun iLog(msg: String?, tag: String = "LOG") {
    Log.i(tag, msg ?: "null")
}

fun eLog(msg: String?, tag: String = "LOG") {
    Log.e(tag, msg ?: "null")
}
