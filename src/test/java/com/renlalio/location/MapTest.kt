/*
 * Holds ScreenTest, the base for screen tests that closes each screen and service it opens, and
 * MapTest, which checks fixes, the map, tracks and membership gating. ScreenTest.home resets
 * statics an earlier test in the same JVM leaves behind, grants location permission, opens
 * HomeActivity and creates the LocationUpdateService the screen asked to start, since Robolectric
 * only records started services. fix then feeds GPS fixes to the shadow LocationManager, and the
 * tests read the outcome on the map view, in the friend list and on the test server.
 */
package com.renlalio.location

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.PreviewFriendTrackActivity
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.MessageFragment
import com.renlalio.location.model.AddFriendsViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MessageViewModel
import com.renlalio.location.service.LocationUpdateService
import com.wz.location.map.view.WZMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** AppTest that closes the screens and services it opens, so their observers of the app's statics go with them. */
abstract class ScreenTest : AppTest() {
    /**
     * Closers of opened screens and services, run newest first after each test.
     */
    private val opened = ArrayList<() -> Unit>()
    /**
     * Simulated elapsed-realtime seconds of the last fix; JUnit makes a new instance per test, so
     * each test starts at 0.
     */
    private var fixSeconds = 0L

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened.add(it::close) }.get()

    /** The screen [from] just started, its class checked. */
    fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    @After
    fun closeScreens() = opened.asReversed().forEach { it() }

    /** Friends a and b through the app's invite/agree flow; a stays logged in. */
    fun befriend(a: String, b: String): Int {
        // b logs in first so the account exists before a's request names its number.
        val bId = login(b)
        val aId = login(a)
        var done = false
        AddFriendsViewModel().requestAddFriends(aId, b, { done = true }, { })
        check(idleUntil { done })
        login(b)
        var msgId = 0
        // Reads b's first page of friend requests; 0 stands for no answer yet, so the wait below
        // ends once an id arrives.
        MessageViewModel().requestMessage(MessageFragment.MessageType.friends, bId, 1, { msgId = it.first().id }, { })
        check(idleUntil { msgId != 0 })
        // done, left true by the request, is reused: the agree callback clears it.
        MessageViewModel().requestAgree(bId, msgId, aId, { done = false }, { })
        check(idleUntil { !done })
        // Logging a in again returns a's id, the value callers keep.
        return login(a)
    }

    /** HomeActivity with location granted and its LocationUpdateService created; earlier tests' fixes forgotten. */
    fun home(): HomeActivity {
        // statics the JVM keeps between tests: the service's last fix and my own bean
        val data = LocationUpdateService::class.java.getDeclaredField("locationData").apply { isAccessible = true }.get(null)
        // LiveData's private mData and mVersion go back to its NOT_SET value and -1, a LiveData
        // holding no value, so a new observer gets no fix from an earlier test.
        val field = { name: String -> LiveData::class.java.getDeclaredField(name).apply { isAccessible = true } }
        field("mData").set(data, field("NOT_SET").get(null))
        field("mVersion").setInt(data, -1)
        // Clears the own bean's place, position and mobile; the wait below needs the mobile to be
        // filled again.
        HomeViewModel.myselfUserBean.apply { place_str = null; latitude = "0"; longitude = "0"; user_mobile = "" }
        // The list starts with only the user's own bean, at index 0.
        HomeViewModel.userDataModel.value = listOf(HomeViewModel.myselfUserBean)
        val app = RuntimeEnvironment.getApplication()
        // Granted before the screen opens, because the service start is checked right after it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val home = open(HomeActivity::class.java)
        // Robolectric records the start without creating the service, so the test creates it from
        // the same intent and destroys it at teardown.
        val intent = shadowOf(app).nextStartedService
        assertEquals(LocationUpdateService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(LocationUpdateService::class.java, intent).create()
        opened.add { service.destroy() }
        val mobile = UserInfo2.userInfo?.user_mobile
        // With a user logged in, waits until the own bean carries that user's mobile, a sign that
        // the start-up refresh has landed.
        check(mobile == null || idleUntil { HomeViewModel.myselfUserBean.user_mobile == mobile })
        return home
    }

    /** A GPS fix, 20 s after the last one (the service drops fixes closer than its 10 s interval). */
    fun fix(lat: Double, lon: Double) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // The first fix lands at 20 s elapsed, the second at 40 s, so consecutive fixes are never
        // closer than the 10 s interval.
        fixSeconds += 20
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // simulateLocation delivers this fix to listeners registered with the shadow
            // LocationManager.
            latitude = lat; longitude = lon; time = System.currentTimeMillis(); elapsedRealtimeNanos = fixSeconds * 1_000_000_000
        })
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class MapTest : ScreenTest() {
    /**
     * The map tab's fragment view, found by type among home's fragments.
     */
    private fun HomeActivity.map() = supportFragmentManager.fragments.first { it is LocationFragment }.requireView()

    @Test
    fun fixReachesMapAndServer() {
        val id = login("13800000001")
        val home = home()
        home.findViewById<View>(R.id.tabLocation).performClick()
        fix(22.54, 114.05)
        // The fix was uploaded as one track point.
        assertTrue(idleUntil { server.trackSize(id) == 1 })
        // Row 0 is the user's own entry.
        val own = home.findViewById<RecyclerView>(R.id.friendRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("刚刚", own.findViewById<TextView>(R.id.friendItemDate).text.toString())
        val view = home.map()
        val map = view.findViewById<WZMap>(R.id.wzMap)
        assertEquals("未知", view.findViewById<TextView>(R.id.currentLocation).text.toString())
        assertEquals(22.54, map.mapboxMap.cameraTarget.latitude, 1e-9)
        assertEquals(114.05, map.mapboxMap.cameraTarget.longitude, 1e-9)
        assertEquals(22.54, map.markers.single().position.lat, 1e-9)
        assertEquals("13800000001", map.markers.single().title)
        // a later fix is cached but leaves the camera until the my-location button
        fix(23.0, 113.0)
        assertEquals(22.54, map.mapboxMap.cameraTarget.latitude, 1e-9)
        // The newer fix is kept as the last location even though the camera stays put.
        assertEquals(23.0, LocationFragment.getLastLocation()!!.latitude, 1e-9)
        view.findViewById<View>(R.id.myLocation).performClick()
        assertEquals(23.0, map.mapboxMap.cameraTarget.latitude, 1e-9)
        view.findViewById<View>(R.id.zoomUp).performClick()
        // zoomUp takes the zoom to 13 and zoomDown back to 12, one level per tap.
        assertEquals(13.0, map.zoom, 0.0)
        view.findViewById<View>(R.id.zoomDown).performClick()
        assertEquals(12.0, map.zoom, 0.0)
    }

    @Test
    fun uploadedPositionsComeBackAsTrack() {
        val id = login("13800000002")
        val home = home()
        home.findViewById<View>(R.id.tabLocation).performClick()
        fix(30.0, 120.0); fix(30.2, 120.4); fix(30.1, 121.0)
        // All three fixes, 20 s apart, reached the server.
        assertTrue(idleUntil { server.trackSize(id) == 3 })
        home.map().findViewById<View>(R.id.myTrack).performClick()
        val track = started(home, FriendTrackActivity::class.java)
        val map = track.findViewById<WZMap>(R.id.wzMap)
        // Two markers: the start and the end of the track.
        assertTrue(idleUntil { map.markers.size == 2 })
        // asking again draws the track anew instead of over the old one
        track.findViewById<View>(R.id.getTrackBtn).performClick()
        assertTrue(idleUntil { !ShadowDialog.getLatestDialog().isShowing }) // the loading dialog closes with the answer
        assertEquals(listOf("起点", "终点"), map.markers.map { it.title })
        // The markers sit on the first and last fixes, latitudes 30.0 and 30.1.
        assertEquals(listOf(30.0, 30.1), map.markers.map { it.position.lat })
        assertEquals(listOf(120.0, 120.4, 121.0), map.polylines.single().points.map { it.lon })
        assertEquals(30.1, map.mapboxMap.cameraTarget.latitude, 1e-9)
        // The camera centres on the track's bounds: latitudes 30.0 to 30.2 give 30.1, longitudes
        // 120.0 to 121.0 give 120.5.
        assertEquals(120.5, map.mapboxMap.cameraTarget.longitude, 1e-9)
    }

    @Test
    fun emptyRangeToasts() {
        login("13800000003")
        val home = home()
        home.findViewById<View>(R.id.tabLocation).performClick()
        home.map().findViewById<View>(R.id.myTrack).performClick()
        val map = started(home, FriendTrackActivity::class.java).findViewById<WZMap>(R.id.wzMap)
        // A new user has sent no fixes, so the track range is empty.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "没有运动轨迹" })
        assertTrue(map.markers.isEmpty() && map.polylines.isEmpty())
    }

    @Test
    fun friendTrackNeedsMembershipOwnDoesNot() {
        val id = befriend("13800000004", "13800000005")
        // With the free-use switch off and the trial expiry set to 0 below, the user is not a
        // member.
        PagerEnum.freeuseSwitch = false
        SPUtil.getInstance().putLong("trial_expire_time_k_$id", 0)
        val home = home()
        assertTrue(idleUntil { HomeViewModel.userDataModel.value!!.size == 2 })
        val rows = home.findViewById<RecyclerView>(R.id.friendRecyclerView)
        // Row 1 is the friend, whose track needs membership; row 0, the user's own, opens the
        // track directly.
        rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.friendTrack).performClick()
        started(home, OpenMemberActivity::class.java)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.friendTrack).performClick()
        started(home, FriendTrackActivity::class.java)
        // with two rows the map tab shows the friends pager
        assertEquals(View.VISIBLE, home.map().findViewById<View>(R.id.locationViewPager2).visibility)
    }

    @Test
    fun previewDrawsTenPoints() {
        // No login is needed for the preview.
        val home = open(HomeActivity::class.java)
        home.findViewById<View>(R.id.tryUse).performClick()
        val map = started(home, PreviewFriendTrackActivity::class.java).findViewById<WZMap>(R.id.wzMap)
        idle()
        assertEquals(10, map.polylines.single().points.size)
        assertEquals(listOf("起点", "终点"), map.markers.map { it.title })
        assertEquals(22.489202, map.mapboxMap.cameraTarget.latitude, 1e-9)
        assertEquals(114.1197165, map.mapboxMap.cameraTarget.longitude, 1e-9)
    }
}
