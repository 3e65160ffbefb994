/*
 * Creates shared helpers: the channel name from the build FLAVOR, a Handler on the main looper,
 * and a Volley queue built on BaseConstant.context.
 */
package com.renlalio.baselibrary

import android.os.Handler
import android.os.Looper

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.renlalio.mybase.BuildConfig

/**
 * 渠道名，如 "_huawei"，取自构建时的 FLAVOR
 */
fun channelName(): String = BuildConfig.FLAVOR

fun mainHandlerInit(): Handler = Handler(Looper.getMainLooper())

fun volleyInit(): RequestQueue = Volley.newRequestQueue(BaseConstant.context)
