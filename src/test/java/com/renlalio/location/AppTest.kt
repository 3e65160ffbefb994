package com.renlalio.location

import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import server.LocationServer
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/**
 * Starts stubs/server in-process and points the app's HTTP at it (http.proxyHost/http.proxyPort).
 */
abstract class AppTest {
    lateinit var server: LocationServer

    @Before
    fun startServer() {
        server = LocationServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        UserInfo2.logOut()
    }

    @After
    fun stopServer() {
        // Robolectric leaves a test's activities alive, still observing the app's static LiveData (UserInfo2):
        // end them, or they react to the next test's changes.
        val monitor = ActivityLifecycleMonitorRegistry.getInstance()
        listOf(Stage.CREATED, Stage.STARTED, Stage.RESUMED, Stage.PAUSED, Stage.STOPPED).flatMap { monitor.getActivitiesInStage(it) }
            .forEach { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it) }
        server.stop()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleUntil(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    /** Logs in through the app's own SMS login against the server; returns the user id. */
    fun login(phone: String): Int {
        val model = LoginViewModel()
        var sent = false
        model.getVerifyCode(UserInfo2.userInfo?.user_id?.toString() ?: "", phone, { sent = true }, { })
        check(idleUntil { sent }) { "no code sent" }
        model.bindMobile(phone, server.smsCode(phone), "", { }, { })
        check(idleUntil { UserInfo2.userInfo?.user_mobile == phone }) { "login failed" }
        return UserInfo2.userInfo!!.user_id
    }
}
