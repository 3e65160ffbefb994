/*
 * Listens for screen-on, screen-off and user-present broadcasts through one lazily created
 * receiver, and schedules the location job on each of them.
 */
package com.renlalio.location.keep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.renlalio.baselibrary.utils.iLog

class LockReceiver : BroadcastReceiver() {
    companion object {
        /**
         * A single shared instance, so every registerReceiver call registers the same object.
         */
        private val lockReceiver: LockReceiver by lazy { LockReceiver() }
        fun registerReceiver(context: Context) {
            val lockFilter = IntentFilter()
            lockFilter.addAction(Intent.ACTION_SCREEN_ON)
            lockFilter.addAction(Intent.ACTION_SCREEN_OFF)
            lockFilter.addAction(Intent.ACTION_USER_PRESENT)
            context.registerReceiver(lockReceiver, lockFilter)
        }

        fun unregisterReceiver(context: Context) {
            // The receiver is left registered.
        }
    }


    override fun onReceive(context: Context?, intent: Intent?) {
        iLog("屏幕广播")
        // JobScheduler exists only from API 21, so earlier devices ignore the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobSchedulerService.startJobScheduler()
        }
    }


}
