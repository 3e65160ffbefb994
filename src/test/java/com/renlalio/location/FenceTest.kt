/*
 * Drives the fence screens against the test server. openList makes two friends, can store one
 * fence for the friend, opens home so the friend list loads, then opens the fence list for that
 * friend. Adding or editing goes from the list to AddAddressActivity to ChoiceAddressActivity,
 * each started for a result. follow hands each result back by hand, so save must finish the
 * chooser before the add screen and deliver results innermost first. Assertions read the list rows
 * and the distances the server stored for the user kept in me.
 */
package com.renlalio.location

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.activity.AddAddressActivity
import com.renlalio.location.activity.ChoiceAddressActivity
import com.renlalio.location.activity.RailAddressActivity
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.RailAddressViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FenceTest : ScreenTest() {
    /**
     * Id of the logged-in user returned by befriend; the server's fence distances are read for
     * this id.
     */
    private var me = 0
    private lateinit var list: RailAddressActivity
    private val rows get() = list.findViewById<RecyclerView>(R.id.addressRecycler)
    /**
     * True when the switcher shows its non-list child, which these tests treat as the empty state.
     */
    private val emptyShown get() = list.findViewById<ViewSwitcher>(R.id.addressViewSwitcher).currentView !is RecyclerView

    /** Friends a and b, a's location known (unless [located] is false), a's fence list for b open. */
    private fun openList(located: Boolean = true, fence: String? = null) {
        // Overwrites whatever an earlier test in this JVM left under this preference key before
        // any screen opens.
        SPUtil.getInstance().putString("last_location_k", "")
        me = befriend("13700000001", "13700000002")
        fence?.let {
            var done = false
            // Stores one fence with radius 100 directly through the view model, at the coordinates
            // fix later reports, so the list has a row before the screen opens.
            RailAddressViewModel().requestAddRail(me, server.userId("13700000002"), "13700000001", "13700000002",
                100, it, "121.5", "31.2", it, { done = true }, { })
            // check rather than assert: a setup failure throws IllegalStateException instead of
            // reading as a failed expectation.
            check(idleUntil { done })
        }
        val home = home()
        if (located) fix(31.2, 121.5)
        // Home seeds the list with the user's own bean at index 0, so a size of 2 means the friend
        // has loaded and sits at index 1.
        check(idleUntil { HomeViewModel.userDataModel.value!!.size == 2 })
        val friend = HomeViewModel.userDataModel.value!![1]
        list = open(RailAddressActivity::class.java, RailAddressActivity.getIntent(home, friend))
        idle()
    }

    /** Follows [from]'s startActivityForResult to [cls]: the new screen and a way to hand its result back. */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): Pair<T, () -> Unit> {
        // Taking the recorded start consumes it, so successive calls walk the chain; with no such
        // start the next line fails with a NullPointerException.
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component!!.className)
        val to = open(cls, started.intent)
        // The lambda must run only after the new screen has set its result; it replays that result
        // code and intent into [from]'s onActivityResult.
        return to to { shadowOf(from).receiveResult(started.intent, shadowOf(to).resultCode, shadowOf(to).resultIntent) }
    }

    /** In the fence screen [from] just opened: choose [place] in the chooser (the distance field holding [typed]), then save with [distance]. */
    private fun save(from: Activity, place: String, distance: String? = null, typed: String? = null) {
        // Both screens are followed before anything is typed, so the add screen already exists
        // when the chooser's result reaches it.
        val (add, addDone) = follow(from, AddAddressActivity::class.java)
        val (choice, choiceDone) = follow(add, ChoiceAddressActivity::class.java)
        choice.findViewById<EditText>(R.id.placeName).setText(place)
        choice.findViewById<TextView>(R.id.confirmPlace).performClick()
        // [typed] goes in before the chooser's result is delivered and [distance] after it, so a
        // test can see what delivering the result does to an already typed value.
        typed?.let { add.findViewById<EditText>(R.id.distanceText).setText(it) }
        choiceDone()
        distance?.let { add.findViewById<EditText>(R.id.distanceText).setText(it) }
        add.findViewById<TextView>(R.id.addAddress).performClick()
        // The add screen finishes only once its save is done; its own result goes back to [from]
        // after that, innermost screen first.
        assertTrue(idleUntil { add.isFinishing })
        addDone()
    }

    @Test
    fun addThroughChooser() {
        openList()
        assertTrue(idleUntil { emptyShown })
        list.findViewById<TextView>(R.id.addAddress).performClick()
        save(list, "公司", "250")
        assertTrue(idleUntil { rows.adapter!!.itemCount == 1 })
        idle()
        assertEquals("公司", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.addressContent).text)
        // The 250 typed in is stored as 200 on the server; this pins that conversion.
        assertEquals(listOf(200), server.fenceDistances(me))
    }

    @Test
    fun emptyDistanceKeepsDefault() {
        openList()
        list.findViewById<TextView>(R.id.addAddress).performClick()
        save(list, "公司", typed = "")
        // A distance field emptied before the chooser returns saves the default radius of 100.
        assertTrue(idleUntil { server.fenceDistances(me) == listOf(100) })
    }

    @Test
    fun modifyFence() {
        openList(fence = "公司")
        assertTrue(idleUntil { rows.adapter!!.itemCount == 1 })
        idle()
        // Tapping a row opens the same add screen the add button does, as the class check in
        // save's follow confirms.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        save(list, "学校")
        assertTrue(idleUntil {
            rows.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.addressContent)?.text == "学校"
        })
        // Still one row: editing replaced the fence instead of adding a second.
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun deleteAfterConfirm() {
        openList(fence = "公司")
        assertTrue(idleUntil { rows.adapter!!.itemCount == 1 })
        idle()
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.deleteAddress).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { emptyShown })
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Int>(), server.fenceDistances(me))
    }

    @Test
    fun saveWithoutPlaceIsRefused() {
        // Without a fix the chooser has no place to confirm.
        openList(located = false)
        list.findViewById<TextView>(R.id.addAddress).performClick()
        val (add, _) = follow(list, AddAddressActivity::class.java)
        val (choice, _) = follow(add, ChoiceAddressActivity::class.java)
        choice.findViewById<TextView>(R.id.confirmPlace).performClick()
        assertEquals("位置正在获取中，请稍后", ShadowToast.getTextOfLatestToast())
        add.findViewById<TextView>(R.id.addAddress).performClick()
        assertEquals("请选择地址", ShadowToast.getTextOfLatestToast())
        // Lets any request the refused taps might have started reach the server before its fence
        // list is checked.
        idle()
        assertEquals(emptyList<Int>(), server.fenceDistances(me))
    }
}
