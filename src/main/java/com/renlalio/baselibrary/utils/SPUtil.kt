/*
 * Wraps one private preferences file as a lazily created singleton; writes use apply, so reads see
 * them at once while the disk write happens later.
 */
package com.renlalio.baselibrary.utils

import android.content.Context

import com.renlalio.baselibrary.BaseConstant

class SPUtil private constructor() {
    /**
     * Reads BaseConstant.context on the first getInstance, so it must be set by then.
     */
    private val sp = BaseConstant.context.getSharedPreferences("location_sp", Context.MODE_PRIVATE)

    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    fun getString(key: String): String = sp.getString(key, "") ?: ""

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun getLong(key: String, def: Long): Long = sp.getLong(key, def)

    companion object {
        private val spUtil by lazy { SPUtil() }
        fun getInstance(): SPUtil = spUtil
    }
}
