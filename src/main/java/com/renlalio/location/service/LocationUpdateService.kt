/*
 * Runs a started, unbound service that listens to GPS and network fixes, turns each into an
 * address line, publishes it through a static LiveData and uploads it for the logged-in user.
 * onCreate registers the lock receiver and job scheduler. Then, if location permission exists, it
 * subscribes the listener on the main looper and replays the newest last-known fix; onDestroy
 * unsubscribes. Each fix goes through onFix, which publishes before uploading, so observers get
 * positions even when no user is logged in.
 */
package com.renlalio.location.service

import android.Manifest
import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.keep.JobSchedulerService
import com.renlalio.location.keep.LockReceiver
import com.wayz.location.WzLocation

/**
 * Takes fixes from Android's LocationManager (GPS and network), turns each into a WzLocation,
 * publishes it to observers and uploads it for the logged-in user.
 */
class LocationUpdateService : Service() {

    companion object {
        /**
         * Requested minimum interval between updates from each provider; with a minimum distance
         * of 0, staying still never holds an update back.
         */
        private const val MIN_TIME_MS = 10_000L

        /**
         * Static, so the latest fix outlives the service and observe works whether or not the
         * service is running; a new active observer gets the latest value at once.
         */
        private val locationData = MutableLiveData<WzLocation>()

        fun observe(owner: LifecycleOwner, observer: Observer<WzLocation>) {
            locationData.observe(owner, observer)
        }

        /**
         * Whether the app's process is in the foreground: a plain service may only be (re)started
         * from there (Android 8+ background limits, which Huawei applies strictly).
         */
        fun isHuaweiForeground(): Boolean {
            // getMyMemoryState fills info for this process; smaller importance values rank higher,
            // so anything at or below IMPORTANCE_FOREGROUND counts as foreground.
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

        fun startOneSelf(context: Context, block: (Intent) -> Unit) {
            val intent = Intent(context, LocationUpdateService::class.java)
            // block fills in the intent, such as its extras, before the service is started.
            block(intent)
            context.startService(intent)
        }
    }

    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    // The no-op methods are abstract before API 30.
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location)
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // These run before the permission check, so they are set up even when no location can be
        // read.
        LockReceiver.registerReceiver(this)
        JobSchedulerService.startJobScheduler()

        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            eLog("没有定位权限", "定位服务")
            return
        }
        // GPS needs the fine permission; the network provider works with either.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationManager.allProviders && (fine || it == LocationManager.NETWORK_PROVIDER) }
        // Example: with only coarse permission, just the network provider is kept; with fine
        // permission, both are kept if present, and a provider missing from allProviders is
        // skipped. The main looper makes the listener, and so the LiveData write in onFix, run on
        // the main thread, where setValue must be called.
        providers.forEach {
            locationManager.requestLocationUpdates(it, MIN_TIME_MS, 0f, listener, Looper.getMainLooper())
        }
        // Publishes the newest cached fix at once instead of waiting for the first update;
        // providers with no cached fix are dropped, and nothing is published if none has one.
        providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { onFix(it) }
    }

    override fun onDestroy() {
        // Stops updates so the listener no longer calls onFix once the service is gone.
        locationManager.removeUpdates(listener)
        super.onDestroy()
    }

    private fun onFix(location: Location) {
        // Geocoder can throw or find nothing; either way the address falls back to 未知, which is
        // also the place text that gets uploaded.
        val address = try {
            Geocoder(this).getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()?.getAddressLine(0)
        } catch (e: Exception) {
            null
        } ?: "未知"
        val wzLocation = WzLocation(location.latitude, location.longitude, address)
        locationData.value = wzLocation

        // Without a logged-in user, the fix is published but not uploaded.
        val userId = UserInfo2.userInfo?.user_id ?: return
        LocationNetworkUtil.sendPostSecret(
            address = "http://position.example/location/first/uploadPosition",
            body = mapOf(
                "user_id" to userId,
                "longitude" to wzLocation.longitude,
                "latitude" to wzLocation.latitude,
                "place_str" to address
            ),
            successAction = { iLog(it, "上传位置") },
            failAction = { eLog(it, "上传位置") }
        )
    }
}
