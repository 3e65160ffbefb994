/*
 * Covers the membership screen reached from home: the four plans and their prices, payment
 * outcomes, the discount offer on leaving and the free trial. Tests start HomeActivity, wait for a
 * user, tap an entry and build OpenMemberActivity from the recorded intent, while the test server
 * decides VIP state, prices and switches. Preferences and statics that survive between tests in
 * one JVM are reset before and after each test, and pass interleaves looper time with real sleeps
 * so replies from server threads land while the app's timers run.
 */
package com.renlalio.location

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.media.OpenMemberViewModel
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp")
class MembershipTest : AppTest() {
    /**
     * Preference key holding when the discount offer started; the reset puts 0 in it.
     */
    private val discountKey = "discount_s_t_k"

    @Before
    @After
    fun resetState() {
        SPUtil.getInstance().putLong(discountKey, 0)
        PagerEnum.freetrialSwitch.state = false
        OpenMemberViewModel.weChatPayType.value = null
    }

    private fun start(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        check(idleUntil { UserInfo2.userInfo != null })
        return home
    }

    /** Advances the app's clock in small steps while the server's replies come in. */
    private fun pass(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    private fun openMember(from: HomeActivity = start(), tap: Int = R.id.openHuiy): ActivityController<OpenMemberActivity> {
        from.findViewById<View>(tap).performClick()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(OpenMemberActivity::class.java.name, intent?.component?.className)
        val ctl = Robolectric.buildActivity(OpenMemberActivity::class.java, intent).setup()
        // Waits for the four plans from the server.
        check(idleUntil { ctl.get().findViewById<RecyclerView>(R.id.vipListView).adapter!!.itemCount == 4 })
        // A short pause for the screen's remaining start-up answers.
        pass(100)
        return ctl
    }

    private fun plan(a: OpenMemberActivity, i: Int) =
        a.findViewById<RecyclerView>(R.id.vipListView).findViewHolderForAdapterPosition(i)!!.itemView

    private fun price(a: OpenMemberActivity, i: Int) = plan(a, i).findViewById<TextView>(R.id.vipPrice).text.toString()

    private fun payNum(a: OpenMemberActivity) = a.findViewById<TextView>(R.id.payNum).text.toString()

    @Test
    fun plansAreListedAndAChosenPlanShowsItsPrice() {
        val a = openMember().get()
        assertEquals(listOf("￥78.0", "￥58.0", "￥38.0", "￥18.0"), (0..3).map { price(a, it) })
        plan(a, 2).performClick()
        // The chosen plan's price shows as the amount to pay.
        assertEquals("￥38.0", payNum(a))
    }

    @Test
    fun alipayEndsUnpaidWithAMessage() {
        val a = openMember().get()
        a.findViewById<View>(R.id.toPay).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "支付宝支付未完成" })
        // Payment was not completed, so no VIP.
        assertFalse(UserInfo2.isCanUseVip)
    }

    @Test
    fun wechatThroughLakalaStaysUnpaidUntilTheServerGivesVip() {
        // Turns on WeChat payment on the server; the button is checked for visibility once the
        // switch arrives.
        server.setSwitch("wechatpay", true)
        val ctl = openMember()
        val a = ctl.get()
        assertTrue(idleUntil { a.findViewById<View>(R.id.wechat).visibility == View.VISIBLE })
        a.findViewById<View>(R.id.wechat).performClick()
        a.findViewById<View>(R.id.toPay).performClick()
        assertTrue(idleUntil { shadowOf(a).peekNextStartedActivity() != null })
        val counter = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, counter.action)
        // Fetches the counter page the app opened; the test server reports it unpaid.
        assertTrue(URL(counter.dataString).readText().contains("未支付"))
        // Leaves the screen and comes back, as after visiting the payment page.
        ctl.pause().stop().start().resume()
        pass(2000)
        assertFalse(UserInfo2.isCanUseVip)
        // No success dialog while the server says unpaid.
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.ok))
        server.setVip(UserInfo2.userInfo!!.user_id, "2099-01-01 00:00:00")
        pass(2000)
        // Once the server grants VIP, a dialog with the ok button shows within the next 2 s of app
        // time.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<View>(R.id.ok) != null })
        assertTrue(UserInfo2.isVip())
    }

    @Test
    fun firstBackOffersTheDiscountThenPricesAre95Percent() {
        val home = start()
        val a = openMember(home).get()
        a.finish() // a back press (Robolectric's onBackPressed skips the screen's own finish())
        idle()
        val offer = ShadowDialog.getLatestDialog()
        // The first leave shows the offer dialog and keeps the screen open.
        assertTrue(offer.isShowing && offer.findViewById<View>(R.id.getAndPay) != null)
        assertFalse(a.isFinishing)
        offer.cancel()
        plan(a, 2).performClick()
        // Prices are 95% of list: 38 × 0.95 = 36.1 and 78 × 0.95 = 74.1.
        assertEquals("￥36.1", payNum(a))
        plan(a, 0).performClick()
        assertEquals("￥74.1", payNum(a))
        a.finish()
        // The second leave finishes without another offer.
        assertTrue(a.isFinishing)
        // three minutes later the offer is over: list prices again, and leaving asks to confirm
        SPUtil.getInstance().putLong(discountKey, System.currentTimeMillis() - 180_001)
        val b = openMember(home).get()
        assertEquals("￥78.0", price(b, 0))
        b.finish()
        val confirm = ShadowDialog.getLatestDialog()
        // Confirming the leave finishes the screen.
        confirm.findViewById<View>(R.id.cancel_action).performClick()
        assertTrue(b.isFinishing)
    }

    @Test
    fun trialOpensVipJobsUntilItEnds() {
        server.setSwitch("freetrial", true)
        val home = start()
        // Waits for the trial switch to reach the app.
        assertTrue(idleUntil { PagerEnum.freetrialSwitch.state })
        home.findViewById<View>(R.id.tabUrgent).performClick()
        val a = openMember(home, R.id.addUrgent).get()
        a.findViewById<View>(R.id.tryUse).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // Taking the trial closes the membership screen.
        assertTrue(idleUntil { a.isFinishing })
        home.findViewById<View>(R.id.addUrgent).performClick()
        assertTrue(ShadowDialog.getLatestDialog().run { isShowing && findViewById<View>(R.id.urgentAddBtn) != null })
        // During the trial the add entry shows its dialog and starts no membership screen.
        assertNull(shadowOf(home).nextStartedActivity)
        // the trial's end (kept by the app as its expiry time) has passed
        assertTrue(PagerEnum.trialExpireTime() > System.currentTimeMillis())
        // Backdates the stored expiry by 1 ms so the trial is over.
        SPUtil.getInstance().putLong("trial_expire_time_k_${UserInfo2.userInfo!!.user_id}", System.currentTimeMillis() - 1)
        val b = openMember(home, R.id.addUrgent).get()
        b.findViewById<View>(R.id.tryUse).performClick() // the server allows one trial per user
        // For 1.5 s the screen neither closes nor reports trial time again.
        assertFalse(idleUntil(1500) { b.isFinishing || PagerEnum.trialTime() })
    }
}
