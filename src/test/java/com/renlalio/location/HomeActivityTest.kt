/*
 * Checks the home screen's pager and its start-up refresh: a tab click must move the four-page
 * pager and leave exactly one tab selected, a horizontal swipe must not page, and starting
 * HomeActivity must reload the stored user from the server so a VIP granted on the server shows
 * up.
 */
package com.renlalio.location

import android.view.MotionEvent
import android.view.View
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest : AppTest() {

    @Test
    fun fourTabsSwitch() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val pager = activity.findViewById<MyViewPager>(R.id.homeViewPager)
        val tabs = listOf(R.id.tabHome, R.id.tabLocation, R.id.tabUrgent, R.id.tabMy).map { activity.findViewById<View>(it) }
        assertEquals(4, pager.adapter!!.count)
        // The order 3, 1, 2, 0 includes jumps of more than one page and ends on page 0, where the
        // swipe check starts.
        for (i in listOf(3, 1, 2, 0)) {
            tabs[i].performClick()
            idle()
            assertEquals(i, pager.currentItem)
            assertTrue(tabs[i].isSelected)
            assertEquals(1, tabs.count { it.isSelected })
        }
        // a swipe that no page's view takes reaches the pager, which must not page on it
        val y = pager.height / 2f
        // From 90% to 10% of the width in 20 ms steps: a fast leftward swipe that would page a
        // plain ViewPager forward.
        listOf(MotionEvent.ACTION_DOWN to 0.9f, MotionEvent.ACTION_MOVE to 0.7f, MotionEvent.ACTION_MOVE to 0.4f,
            MotionEvent.ACTION_MOVE to 0.1f, MotionEvent.ACTION_UP to 0.1f).forEachIndexed { i, (action, x) ->
            pager.onTouchEvent(MotionEvent.obtain(0, i * 20L, action, pager.width * x, y, 0))
        }
        idle()
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun startAsksServerForTheStoredUser() {
        val id = login("13900000001")
        assertFalse(UserInfo2.userInfo!!.isVip)
        // Set only on the server; the stored user still says non-VIP until the start-up refresh.
        server.setVip(id, "2099-01-01 00:00:00")
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(idleUntil { UserInfo2.userInfo?.isVip == true })
        assertEquals(id, UserInfo2.userInfo!!.user_id)
        assertEquals("13900000001", UserInfo2.userInfo!!.user_mobile)
    }
}
