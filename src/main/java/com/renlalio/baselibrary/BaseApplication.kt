/*
 * Installs MultiDex before anything else runs, publishes the Application through a static context
 * once it is created, and logs the package name and channel at startup.
 */
package com.renlalio.baselibrary

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.renlalio.baselibrary.utils.iLog

open class BaseApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs in attachBaseContext so classes in secondary dex files can load before
        // onCreate.
        MultiDex.install(this)
    }
    companion object{
        /**
         * This is assigned only in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context:Application
            private set
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        iLog("包名：${packageName},渠道：${BaseConstant.channel}","应用信息")
    }
}
