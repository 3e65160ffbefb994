/*
 * Drives the account screens end to end under Robolectric against the in-process server from
 * AppTest. It covers SMS login on the visitor account, rejected inputs, the agreement and privacy
 * screens, copying the privacy text, logout, sharing and the rows of the my page. Each test starts
 * HomeActivity, waits for a user to exist, then clicks views and follows the screens they start
 * with open. open consumes the next started activity, so each click must be followed by its open
 * before the next click.
 */
package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.location.activity.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    private val phone = "13912345678"

    private fun start(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The visitor user arrives from the server asynchronously; the tab is tapped only once it
        // exists, and check fails the test if it never does.
        check(idleUntil { UserInfo2.userInfo != null })
        home.findViewById<View>(R.id.tabMy).performClick()
        return home
    }

    private fun <T : Activity> open(from: Activity, screen: Class<T>): T {
        // nextStartedActivity takes the intent off the queue, so each started screen can be opened
        // only once; a wrong or missing screen fails on the class name.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent?.component?.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun loginScreen(): PhoneLoginActivity {
        val home = start()
        home.findViewById<View>(R.id.myInfo).performClick()
        return open(home, PhoneLoginActivity::class.java)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun goodCodeLogsInOnTheVisitorAccount() {
        val login = loginScreen()
        // Logging in binds the phone to the visitor account rather than making a new user, so the
        // mobile goes from empty to the phone while the id stays the same.
        val visitor = UserInfo2.userInfo!!
        assertEquals("", visitor.user_mobile)
        login.findViewById<EditText>(R.id.inputPhoneNumber).setText(phone)
        login.findViewById<View>(R.id.getVerifyCode).performClick()
        assertTrue(idleUntil { toast() == "验证码已成功发送到你的手机上" })
        login.findViewById<View>(R.id.protocol).performClick()
        login.findViewById<EditText>(R.id.inputVerifyCode).setText(server.smsCode(phone))
        login.findViewById<View>(R.id.toLogin).performClick()
        assertTrue(idleUntil { login.isFinishing })
        assertEquals(phone, UserInfo2.userInfo!!.user_mobile)
        assertEquals(visitor.user_id, UserInfo2.userInfo!!.user_id)
    }

    @Test
    fun wrongCodeTenDigitsAndUncheckedAgreementAreRefused() {
        val login = loginScreen()
        val input = login.findViewById<EditText>(R.id.inputPhoneNumber)
        // Ten digits are refused synchronously with a toast, with no wait for the server.
        input.setText(phone.dropLast(1))
        login.findViewById<View>(R.id.getVerifyCode).performClick()
        assertEquals("请输入11位的手机号", toast())
        input.setText(phone)
        login.findViewById<View>(R.id.getVerifyCode).performClick()
        assertTrue(idleUntil { server.smsCode(phone) != null })
        // Adds one to the real code modulo 1000000 and pads it to six digits, so the result always
        // differs: 123456 becomes 123457 and 999999 becomes 000000.
        login.findViewById<EditText>(R.id.inputVerifyCode).setText("%06d".format((server.smsCode(phone)!!.toInt() + 1) % 1000000))
        login.findViewById<View>(R.id.toLogin).performClick()
        // The agreement is checked before the code, so the wrong code first gives the agreement
        // toast; only after protocol is ticked does the server's rejection show.
        assertEquals("请先同意用户协议", toast())
        login.findViewById<View>(R.id.protocol).performClick()
        login.findViewById<View>(R.id.toLogin).performClick()
        assertTrue(idleUntil { toast() == "验证码错误" })
        assertFalse(login.isFinishing)
        assertEquals("", UserInfo2.userInfo!!.user_mobile)
    }

    @Test
    fun agreementLinksOpenTheTwoScreensWithTheirTexts() {
        val login = loginScreen()
        val app = login.applicationInfo.loadLabel(login.packageManager).toString()
        val agreement = login.findViewById<TextView>(R.id.agreement)
        val text = agreement.text as Spanned
        // Sorted by where each span starts in the text, so index 0 is the first link (service
        // terms) and index 1 the second (privacy).
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        links[0].onClick(agreement)
        val terms = open(login, AgreementContentActivity::class.java)
        assertEquals("服务协议", terms.findViewById<TextView>(R.id.titleText).text.toString())
        assertTrue(terms.findViewById<TextView>(R.id.agreementContent).text.startsWith("欢迎使用$app。"))
        links[1].onClick(agreement)
        val privacy = open(login, PrivacyStatementActivity::class.java)
        assertEquals("${app}隐私政策", privacy.findViewById<TextView>(R.id.privacyTitle).text.toString())
        assertTrue(privacy.findViewById<TextView>(R.id.privacyContentText5).text.contains("support@mail.example"))
    }

    @Test
    fun longPressOnPrivacyTitleCopiesTheText() {
        val home = start()
        home.findViewById<View>(R.id.myMessage).performClick()
        val settings = open(home, SettingsMoreActivity::class.java)
        settings.findViewById<View>(R.id.privacyPolicy).performClick()
        val privacy = open(settings, PrivacyStatementActivity::class.java)
        privacy.findViewById<View>(R.id.privacyTitle).performLongClick()
        val clip = (privacy.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val copied = clip.getItemAt(0).text.toString()
        // The copied text is the title, a newline, then the body, which must include the fifth
        // section's title.
        assertTrue(copied.startsWith(privacy.findViewById<TextView>(R.id.privacyTitle).text.toString() + "\n"))
        assertTrue(copied.contains(privacy.getString(R.string.privacyContentTitle5)))
        assertEquals("复制成功", toast())
    }

    @Test
    fun logoutAfterConfirmClearsTheUser() {
        val home = start()
        // Binds the phone through the real SMS flow while the home screen is already showing, so
        // the new name must reach it by observation.
        login(phone)
        val name = home.findViewById<TextView>(R.id.userName)
        assertTrue(idleUntil { name.text == phone })
        home.findViewById<View>(R.id.logOut).performClick()
        // Logout asks for confirmation; the user is cleared only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(UserInfo2.userInfo)
        assertEquals("点击登录", name.text.toString())
    }

    @Test
    fun shareSendsTheServersLink() {
        val home = start()
        home.findViewById<View>(R.id.shareFriend).performClick()
        // The link comes from the server, so the send intent appears only after the reply; peeking
        // waits without consuming the intent.
        assertTrue(idleUntil { shadowOf(home).peekNextStartedActivity() != null })
        val send = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("http://position.example/share?uid=${UserInfo2.userInfo!!.user_id}", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun eachMyPageRowOpensItsScreen() {
        val home = start()
        val rows = mapOf(R.id.question to QuestionActivity::class.java, R.id.feedback to FeedbackActivity::class.java,
            R.id.useTutorial to UseTutorialsActivity::class.java, R.id.permission to SetPermissionActivity::class.java,
            R.id.myMessage to SettingsMoreActivity::class.java)
        // mapOf keeps insertion order, so screens[1] is the feedback screen and screens[4] the
        // settings screen; each click is opened before the next, so intents pair up with their
        // rows.
        val screens = rows.map { (row, screen) -> home.findViewById<View>(row).performClick(); open(home, screen) }
        assertTrue(screens[1].findViewById<TextView>(R.id.serviceEmail).text.endsWith(BaseConstant.email))
        val settings = screens[4]
        settings.findViewById<View>(R.id.userAgreement).performClick()
        open(settings, AgreementContentActivity::class.java)
        settings.findViewById<View>(R.id.aboutUs).performClick()
        val about = open(settings, AboutActivity::class.java)
        assertEquals("3.6", about.findViewById<TextView>(R.id.version).text.toString())
        about.findViewById<View>(R.id.appBeiAn).performClick()
        // Only the host of the link the filing row opens is checked.
        assertEquals("beian.miit.gov.cn", shadowOf(about).nextStartedActivity.data?.host)
    }
}
