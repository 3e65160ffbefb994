/*
 * Drives the urgent-contacts tab of HomeActivity under Robolectric against the server inherited
 * from AppTest. Most tests start with urgentTab, which logs a user in, settles whether that user
 * is a member, builds the activity and opens the tab; destroyActivity tears it down after each
 * test. Added numbers are checked both on screen, through listed, and on the server, through
 * urgentList. Toasts, dialogs, permission requests and started activities are read and answered
 * through Robolectric shadows.
 */
package com.renlalio.location

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.PhoneLoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Urgent contacts and help calls, from the urgent tab of HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class UrgentTest : AppTest() {
    /**
     * phoneB is the number added as a contact; sendHelpReachesContacts also registers it as a
     * user.
     */
    private val phoneA = "13800000001"
    private val phoneB = "13800000002"
    private lateinit var controller: ActivityController<HomeActivity>
    /**
     * A getter, so after controller.recreate() it returns the new activity.
     */
    private val home get() = controller.get()
    private var userId = 0

    /** The picked contact's data row, as the contacts app hands it back. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with one fixed row of name and number, whatever the uri or
         * selection.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
                .apply { addRow(arrayOf("小李", "+86 139-1234-5678")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** Logs in [phone] (a member only through the server's setVip), starts HomeActivity and opens the urgent tab. */
    private fun urgentTab(phone: String = phoneA, member: Boolean = true) {
        userId = login(phone)
        // With free use off and this stored value zeroed, the wait below passes only if membership
        // follows setVip alone.
        PagerEnum.freeuseSwitch = false
        SPUtil.getInstance().putLong("trial_expire_time_k_$userId", 0L)
        if (member) server.setVip(userId, "2099-01-01 00:00:00")
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Fails the test unless UserInfo2.isCanUseVip comes to equal member.
        assertTrue(idleUntil { UserInfo2.isCanUseVip == member })
        home.findViewById<View>(R.id.tabUrgent).performClick()
    }

    @After
    fun destroyActivity() {
        // A test that fails before the activity is built leaves controller unset, and reading it
        // would throw.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /**
     * Takes whatever dialog was shown last, so the click must show the add dialog at once.
     */
    private fun addDialog() = home.findViewById<View>(R.id.addUrgent).performClick().let { ShadowDialog.getLatestDialog() }

    private fun add(phone: String) {
        val dialog = addDialog()
        dialog.findViewById<EditText>(R.id.urgentEditText).setText(phone)
        dialog.findViewById<View>(R.id.urgentAddBtn).performClick()
    }

    private fun listed(): List<String> {
        val rv = home.findViewById<RecyclerView>(R.id.urgentRecyclerView)
        // Without a measure and layout pass, no view holders are bound and
        // findViewHolderForAdapterPosition returns null. The 3000px height must fit every row, or
        // the !! below throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 3000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.urgentLabel).text.toString() }
    }

    @Test
    fun memberAddsTwoNumbers() {
        urgentTab()
        add(phoneB)
        assertTrue(idleUntil { listed() == listOf(phoneB) })
        add("13900000003")
        assertTrue(idleUntil { listed() == listOf(phoneB, "13900000003") })
        assertEquals(listOf(phoneB, "13900000003"), server.urgentList(userId))
    }

    @Test
    fun tenDigitNumberRefused() {
        urgentTab()
        // Ten digits, one short: the toast is read at once, and after idling the server list must
        // still be empty.
        add("1380000000")
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast())
        idle()
        assertTrue(server.urgentList(userId).isEmpty())
    }

    @Test
    fun pickedContactFillsField() {
        urgentTab()
        // Lets the app's query of the picked data uri reach Contacts above.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // The permission is granted up front, so the phoneFriends click is expected to go straight
        // to the pick intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val dialog = addDialog()
        dialog.findViewById<View>(R.id.phoneFriends).performClick()
        val pick = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        // The provider's +86 139-1234-5678 must arrive as 13912345678, without the country code,
        // space or dashes.
        assertEquals("13912345678", dialog.findViewById<EditText>(R.id.urgentEditText).text.toString())
    }

    @Test
    fun refusedContactsPermissionToasts() {
        urgentTab()
        addDialog().findViewById<View>(R.id.phoneFriends).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        // Answers the recorded request with a denial under its own request code, so the result
        // reaches the code that asked.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("无法访问通讯录", ShadowToast.getTextOfLatestToast())
        // Drains the started-for-result activities until the next one is null and checks that none
        // of them is a pick.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_PICK })
    }

    @Test
    fun deleteAsksAndRemoves() {
        urgentTab()
        add(phoneB)
        assertTrue(idleUntil { listed() == listOf(phoneB) })
        val rv = home.findViewById<RecyclerView>(R.id.urgentRecyclerView)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.urgentDelete).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals("点击确认后将删除该联系人，是否删除？", ask.findViewById<TextView>(R.id.askMsg).text.toString())
        ask.findViewById<View>(R.id.askConfirm).performClick()
        assertTrue(idleUntil { listed().isEmpty() })
        assertTrue(server.urgentList(userId).isEmpty())
    }

    @Test
    fun sendHelpWithoutContactsRefused() {
        urgentTab()
        home.findViewById<View>(R.id.sendHelp).performClick()
        assertEquals("请先添加紧急联系人", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sendHelpReachesContacts() {
        // phoneB must be a registered user for the help message to have a receiver; logging out
        // lets urgentTab log phoneA in as another user.
        val idB = login(phoneB)
        UserInfo2.logOut()
        urgentTab()
        add(phoneB)
        assertTrue(idleUntil { listed() == listOf(phoneB) })
        home.findViewById<View>(R.id.sendHelp).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.askConfirm).performClick()
        assertTrue(idleUntil { server.messagesFor(idB) == 1 })
        // The success dialog can appear only after the server replies, so its text is polled;
        // innerText gathers all the text under its content view.
        assertTrue(idleUntil {
            val shown = ShadowDialog.getLatestDialog()
            shown.isShowing && shown.findViewById<View>(android.R.id.content).let { content ->
                shadowOf(content).innerText().contains("求助信息已发送给紧急联系人")
            }
        })
    }

    @Test
    fun loginDialogBelongsToRecreatedScreen() {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertTrue(idleUntil { UserInfo2.userInfo != null })
        // Once logged out, a click on the urgent tab is expected to offer login through a
        // tipToLogin dialog.
        UserInfo2.logOut()
        home.findViewById<View>(R.id.tabUrgent).performClick()
        controller.recreate()
        // last throws NoSuchElementException if no such dialog is showing after recreation.
        val dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.tipToLogin) != null }
        // The dialog must belong to the new activity, not the destroyed one, so its click starts
        // PhoneLoginActivity from the live screen.
        assertTrue((dialog.context as ContextWrapper).baseContext === home)
        dialog.findViewById<View>(R.id.tipToLogin).performClick()
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun nonMemberSentToOpenMember() {
        urgentTab(member = false)
        home.findViewById<View>(R.id.addUrgent).performClick()
        assertEquals(OpenMemberActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
