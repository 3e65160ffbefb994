/*
 * Starts HomeActivity under Robolectric, waits until a user is logged in, then clicks each of the
 * four tabs in turn and prints the texts visible after each click.
 */
package com.renlalio.location

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): HomeActivity against stubs/server, printing the visible texts of each tab.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    private fun texts(view: View, out: MutableList<String>) {
        // A hidden view, or one wholly off screen, is skipped along with all its children.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntil { UserInfo2.userInfo != null }
        listOf(R.id.tabHome, R.id.tabLocation, R.id.tabUrgent, R.id.tabMy).forEach { tab ->
            activity.findViewById<View>(tab).performClick()
            // The condition is never true, so this waits out the whole 1_000 limit for the tab to
            // load.
            idleUntil(1_000) { false }
            val out = ArrayList<String>()
            texts(activity.window.decorView, out)
            println("[screen] " + out.joinToString(" | "))
        }
    }
}
