/*
 * Exercises the friend features end to end from HomeActivity against the test server: inviting,
 * agreeing or rejecting, remarks, deleting, the see-permission toggle, the unread-message icon,
 * address masking for non-members and paging of messages. Every user switch goes through switchTo,
 * which destroys the screens started so far, logs out and logs the other phone in, because screens
 * observe app-wide statics that outlive them. Screens are started through start so closeAll can
 * tear them down after each test, and rows forces a layout so row views exist before they are
 * read. In the friends list row 0 is the logged-in user and row 1 the friend.
 */
package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.MessageActivity
import com.renlalio.location.model.AddFriendsViewModel
import com.renlalio.location.view.MosaicTextView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Friends list, remarks, delete, see-permission, add friend and messages, from HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest : AppTest() {
    private val phoneA = "13800000001"
    private val phoneB = "13800000002"

    /**
     * Controllers of every screen a test started, in start order, kept for teardown.
     */
    private val started = ArrayList<ActivityController<*>>()

    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null) = Robolectric.buildActivity(cls, intent).setup().also { started += it }
    private fun home() = start(HomeActivity::class.java)

    /** Activities are never finished by the tests: destroy them so their observers of the app's statics go. */
    @After
    fun closeAll() {
        // Newest first, taking each through pause, stop and destroy in lifecycle order.
        started.reversed().forEach { it.pause().stop().destroy() }
        started.clear()
    }

    /** As a user does: leaves the screens, logs out and logs in [phone]. */
    private fun switchTo(phone: String) {
        closeAll()
        // Screens are closed before the logout so none of them reacts to the session changing
        // under it.
        UserInfo2.logOut()
        login(phone)
    }

    /** The laid-out row views of a RecyclerView. */
    private fun rows(rv: RecyclerView): List<View> {
        // Forcing a measure and layout at a fixed 1080 by 5000 size makes the RecyclerView bind
        // holders for its current items; positions that still get no holder are dropped by
        // mapNotNull.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.adapter!!.itemCount).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun friendRows(home: HomeActivity) = rows(home.findViewById(R.id.friendRecyclerView))
    private fun names(home: HomeActivity) = friendRows(home).map { it.findViewById<TextView>(R.id.friendItemName).text.toString() }

    /** The logged-in user invites [phone] through the friends tab's add button. */
    private fun invite(phone: String) {
        // A fresh home screen each time, so the add button acts for whoever is logged in now.
        val home = home().get()
        home.findViewById<View>(R.id.addFriendBtn).performClick()
        val add = start(AddFriendsActivity::class.java, shadowOf(home).nextStartedActivity).get()
        add.findViewById<EditText>(R.id.friendPhone).setText(phone)
        add.findViewById<View>(R.id.sendInvite).performClick()
        // The add screen finishes once the invite has been sent.
        assertTrue(idleUntil { add.isFinishing })
    }

    /** The list of the messages page shown after tapping tab [tab] (0: 全部, 1: 好友申请) of MessageActivity. */
    private fun messages(home: HomeActivity, tab: Int): RecyclerView {
        home.findViewById<View>(R.id.msgIcon).performClick()
        val msg = start(MessageActivity::class.java, shadowOf(home).nextStartedActivity).get()
        msg.findViewById<ViewGroup>(R.id.messageTabs).getChildAt(tab).performClick()
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the page for [tab].
        val page = msg.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.messagePager}:$tab")!!
        val rv = page.requireView().findViewById<RecyclerView>(R.id.messageRecycler)
        // Waits for at least one message, since callers index row 0.
        assertTrue(idleUntil { rv.adapter!!.itemCount > 0 })
        return rv
    }

    /** B exists, A invites B, then B is logged in. */
    private fun inviteB() {
        // B logs in first so B's account exists on the server before A invites B's number.
        login(phoneB)
        switchTo(phoneA)
        invite(phoneB)
        switchTo(phoneB)
    }

    /** B's friend requests after A invited B. */
    private fun requestsOfB(): RecyclerView {
        inviteB()
        return messages(home().get(), 1)
    }

    /** A and B become friends through invite and agree; A is logged in again and sees the friends tab. */
    private fun friendsAsA(): HomeActivity {
        rows(requestsOfB())[0].findViewById<View>(R.id.agreeBtn).performClick()
        // Flag 1 from A toward B on the server shows the agreement was stored.
        assertTrue(idleUntil { server.friendFlag(server.userId(phoneA), server.userId(phoneB)) == 1 })
        switchTo(phoneA)
        val home = home().get()
        // The logged-in user comes first: A, then B.
        assertTrue(idleUntil { names(home) == listOf(phoneA, phoneB) })
        // The condition never holds, so this only idles until the timeout and its result is
        // ignored.
        idleUntil(1_000) { false } // the start's user refresh (visitorLogin) reloads the list once more: let it land
        return home
    }

    private fun menu(home: HomeActivity, entry: Int) {
        // Row 1 is the friend; [entry] is a view id inside the menu dialog that this tap opens.
        friendRows(home)[1].findViewById<View>(R.id.friendMenu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(entry).performClick()
    }

    @Test
    fun inviteAgreeMakesBothFriends() {
        // The request's text names the inviter's number.
        val row = rows(requestsOfB())[0]
        assertTrue(row.findViewById<TextView>(R.id.msgContent).text.contains(phoneA))
        row.findViewById<View>(R.id.agreeBtn).performClick()
        val homeB = home().get()
        // Seen by B the order is B first, then A.
        assertTrue(idleUntil { names(homeB) == listOf(phoneB, phoneA) })
        switchTo(phoneA)
        val homeA = home().get()
        assertTrue(idleUntil { names(homeA) == listOf(phoneA, phoneB) })
    }

    @Test
    fun rejectLeavesThemApart() {
        val requests = requestsOfB()
        rows(requests)[0].findViewById<View>(R.id.rejectBtn).performClick()
        // The rows are laid out again on each poll, so the rejected row's result shows once it is
        // rebound.
        assertTrue(idleUntil { rows(requests)[0].findViewById<TextView?>(R.id.requestResult)?.text == "已拒绝" })
        val homeB = home().get()
        // Waits for the list's refresh to end so the names read are the loaded ones.
        assertTrue(idleUntil { !homeB.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing })
        assertEquals(listOf(phoneB), names(homeB))
        assertEquals(0, server.friendFlag(server.userId(phoneA), server.userId(phoneB)))
    }

    @Test
    fun remarkShowsInRow() {
        val home = friendsAsA()
        menu(home, R.id.remarks)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.inputRemark).setText("老王")
        dialog.findViewById<View>(R.id.tv_sure).performClick()
        assertTrue(idleUntil { names(home)[1] == "老王" })
        // A newly started home screen shows the remark too, so it was stored and not only drawn.
        assertTrue(idleUntil { names(home().get())[1] == "老王" })
    }

    @Test
    fun deleteRemovesRow() {
        val home = friendsAsA()
        menu(home, R.id.deleteFriends)
        // Deleting asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { names(home) == listOf(phoneA) })
        assertEquals(0, server.friendFlag(server.userId(phoneA), server.userId(phoneB)))
    }

    @Test
    fun seeSetFlipsFriendFlag() {
        val home = friendsAsA()
        friendRows(home)[1].findViewById<View>(R.id.friendMenu).performClick()
        assertEquals("不让ta看", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.seeSetText).text)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.seeSet).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "设置成功" }) // the answer has reached the row
        // Read from B toward A, the reverse of the pair the agree check uses; the toggle sets it
        // to 2.
        assertEquals(2, server.friendFlag(server.userId(phoneB), server.userId(phoneA)))
        friendRows(home)[1].findViewById<View>(R.id.friendMenu).performClick()
        // The menu label flips once the change is applied.
        assertEquals("让ta看", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.seeSetText).text)
    }

    @Test
    fun newMessageAnimatesIconUntilRead() {
        inviteB()
        // Resets the time of the last seen message to 0 so B's invite counts as new.
        SPUtil.getInstance().putLong("old_message_time_k", 0L)
        val controller = home()
        val home = controller.get()
        val icon = home.findViewById<View>(R.id.msgIcon)
        val dot = home.findViewById<View>(R.id.message)
        assertTrue(idleUntil { dot.isSelected && shadowOf(icon).animations.isNotEmpty() })
        messages(home, 0)
        // Clearing the recorded animations makes the later empty check see only animations started
        // after the messages were opened.
        shadowOf(icon).clearAnimations()
        // Brings home back to the foreground, as returning from the messages screen would.
        controller.pause().resume()
        assertTrue(idleUntil { !dot.isSelected })
        assertTrue(shadowOf(icon).animations.isEmpty())
    }

    @Test
    fun nonVipSeesOtherAddressesMasked() {
        val home = friendsAsA()
        PagerEnum.freeuseSwitch = false // no free use or trial left by other tests in this JVM
        // An expiry of 0 leaves A no trial time.
        SPUtil.getInstance().putLong("trial_expire_time_k_" + server.userId(phoneA), 0L)
        // Each row yields the text its layout draws paired with the view's own text, which can
        // differ in a MosaicTextView.
        val address = { row: Int -> friendRows(home)[row].findViewById<MosaicTextView>(R.id.lastAddress).let { it.layout.text.toString() to it.text.toString() } }
        // visitorLogin refreshes the user from the server, and the list reloads with the current
        // membership.
        UserInfo2.visitorLogin()
        // The friend's address draws masked while A is not a member.
        assertTrue(idleUntil { address(1).first == "**" })
        // The user's own row draws its text unmasked.
        assertEquals(address(0).second, address(0).first)
        server.setVip(server.userId(phoneA), "2099-01-01 00:00:00")
        UserInfo2.visitorLogin()
        // As a member A sees the friend's address text, here the placeholder for a friend who
        // reported no fix.
        assertTrue(idleUntil { address(1).first == "未知" })
    }

    @Test
    fun failedLoadMorePageIsAskedAgain() {
        login(phoneB)
        val a = login(phoneA)
        // 21 requests from A to B give one more message than the first page of 20 holds.
        repeat(21) {
            var done = false
            AddFriendsViewModel().requestAddFriends(a, phoneB, { done = true }, { })
            assertTrue(idleUntil { done })
        }
        val rv = messages(home().get(), 0)
        assertEquals(20, rv.adapter!!.itemCount)
        // The SmartRefreshLayout two levels up drives load-more.
        val refresh = rv.parent.parent as SmartRefreshLayout
        val looper = shadowOf(Looper.getMainLooper()) // the layout's pull animations run on the looper's clock
        val loadMore = { refresh.autoLoadMore(); looper.idleFor(Duration.ofSeconds(1)) }
        System.setProperty("http.proxyPort", "1") // the network is down for this load-more
        loadMore()
        // State None after the failed attempt means the layout has left the loading state and can
        // load again.
        assertTrue(idleUntil { looper.idleFor(Duration.ofMillis(100)); refresh.state == RefreshState.None })
        // Restores the port so the retry reaches the test server.
        System.setProperty("http.proxyPort", server.port().toString())
        loadMore()
        // The retry brings in the 21st message.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 21 })
    }
}
