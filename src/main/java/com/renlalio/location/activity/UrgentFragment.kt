/*
 * Manages a signed-in user's emergency contacts: it lists them, adds one by typed or picked phone
 * number, deletes one and sends a help request to all of them. Each action reads the user id from
 * UserInfo2, calls a method on urgentViewModel and reacts in success and error callbacks. Those
 * callbacks update urgentAdapter, flip the ViewSwitcher between the list view and its other child,
 * and close the shared loadingDialog. Picking a contact is split across calls: phoneCall is stored
 * when the picker is launched and is only used later in onActivityResult, which passes it the
 * number.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ViewSwitcher
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.formatPhoneNum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.showCustomDialog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.UrgentAdapter
import com.renlalio.location.dialog.AskConfirmDialog
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.UrgentViewModel
import com.renlalio.location.vipFun

class UrgentFragment :Fragment(R.layout.fragment_urgent){

    companion object{
        /**
         * Request code that lets onActivityResult tell the contact picker's reply apart from other
         * results.
         */
        private const val TO_CONTACTS_CODE=12
    }

    internal val urgentViewModel: UrgentViewModel by lazy {ViewModelProvider(this).get(UrgentViewModel::class.java)}
    /**
     * One loading dialog shared by the add, send, list and delete requests; every success and
     * error callback below closes it again.
     */
    internal val loadingDialog: LoadingDialog by lazy { LoadingDialog(requireContext()) }
    private val payTipDialog:PayTipDialog by lazy { PayTipDialog(requireContext(), PayTipDialog.PayTipType.location) }
    /**
     * Holds the step that fills the add dialog's input; onActivityResult calls it with an
     * 11-character number or with "".
     */
    private var phoneCall:((String)->Unit)?= null    //通讯录回调

    /**
     * Built on first use and then reused, so the text typed into the input stays there between
     * openings.
     */
    internal val addUrgentDialog:Dialog by lazy {

        Dialog(requireContext()).also { dialog ->

            dialog.window?.apply {
                // A transparent, unpadded window lets the layout's own background fill the full
                // width set below.
                decorView?.setBackgroundColor(Color.TRANSPARENT)
                decorView?.setPadding(0,0,0,0)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)
            }

            dialog.setContentView(R.layout.dialog_add_urgent)

            val urgentEditText = dialog.findViewById<EditText>(R.id.urgentEditText)   //输入内容

            // Needs a user id, then accepts only exactly 11 ASCII digits: "13800138000" passes,
            // while "1380013800" (10 digits) or "+8613800138000" (has '+') shows the hint and
            // keeps the dialog open.
            val addAction={ d:Dialog->
                val userId=getUserId()

                if(userId == null) {
                    toast("获取用户信息失败")
                } else {
                    //判断是否是手机号码
                    val phone=urgentEditText.text.toString()
                    if(phone.all { it in '0'..'9' } && phone.length == 11){
                        d.dismiss()
                        loadingDialog.setTitleText("添加中...").show()
                        urgentViewModel.requestAddUrgent(
                            userId,
                            phone,
                            { loadingDialog.dismiss()
                                toast("添加成功")
                                // Reloads the list so the new contact appears.
                                updateUrgentList() },
                            { loadingDialog.dismiss()
                                toast(it) }
                        )
                    }else{
                        toast("请输入11位手机号码")
                    }
                }
            }

            dialog.findViewById<View>(R.id.urgentAddBtn).setOnClickListener {
                clickStatistics(BaseConstant.s50002_urgent_add)
                val ran = requireActivity().vipFun {
                    addAction.invoke(dialog)
                }
                // Closes here only when vipFun did not run the block; addAction dismisses the
                // dialog itself once the number is valid, so a wrong one can be corrected in place.
                if (!ran) dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.phoneFriends).setOnClickListener {
                clickStatistics(BaseConstant.s50003_address)
                // Asks for the contacts permission at runtime and opens the phone picker only once
                // it is granted.
                fun requestGranted(){
                    AndPermission.with(this)
                        .runtime()
                        .permission(Permission.READ_CONTACTS)
                        .onDenied {this.toast("无法访问通讯录")}
                        .onGranted {

                            //跳转通讯录
                            val intent = Intent(Intent.ACTION_PICK)
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
                            // phoneCall is assigned after the launch; this still works because the
                            // result is delivered later, in onActivityResult.
                            startActivityForResult(intent, TO_CONTACTS_CODE)

                            //写回调
                             phoneCall = f@{
                                // The "" sent by onActivityResult for a rejected number also fails
                                // here, so the input keeps its old text.
                                if(it.length != 11){
                                    this.toast("手机号码格式不正确")
                                    return@f
                                }
                                 dialog.findViewById<EditText>(R.id.urgentEditText)?.setText(it)
                            }

                        }
                        .start()
                }

                // If the permission is already held, the explanation dialog is skipped.
                if(AndPermission.hasPermissions(requireContext(),Permission.READ_CONTACTS)){
                    requestGranted()
                    return@setOnClickListener
                }

                // Explains why the contacts permission is needed before the system asks; "不允许"
                // does nothing.
                AlertDialog.Builder(requireContext())
                    .setTitle("提示")
                    .setMessage("通过通讯录导入需要访问通讯录，访问通讯录需要获取读取联系人信息权限，是否允许应用申请通讯录权限？")
                    .setNegativeButton("不允许"){_,_->}
                    .setPositiveButton("允许"){_,_->
                        requestGranted()
                    }
                    .show()
            }

            dialog.findViewById<View>(R.id.cancel_action)?.apply {
                setOnClickListener {
                    dialog.dismiss()
                }
            }
        }
    }

    private val homeViewModel:HomeActivityViewModel by lazy { HomeActivityViewModel.getInstance(requireActivity()) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs again whenever the user info changes, for example after logging in or out.
        UserInfo2.observe(this){
            updateUrgentList()
        }
        initListener()

        requireView().findViewById<RecyclerView>(R.id.urgentRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        // The adapter is created lazily here, on first access.
        requireView().findViewById<RecyclerView>(R.id.urgentRecyclerView).adapter = urgentAdapter
    }

    override fun onResume() {
        super.onResume()
        // With no user id, the login dialog is shown on every resume.
        val userInfo= UserInfo2.getUserInfo()
        if(userInfo?.user_id == null){
            //跳转登录
            homeViewModel.showLoginDialog()
        }
    }

    private fun initListener(){
        requireView().findViewById<LinearLayout>(R.id.addUrgent).setOnClickListener {
            clickStatistics(BaseConstant.s50001_urgent_button_click)
            requireActivity().vipFun {
                addUrgentDialog.show()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.sendHelp).setOnClickListener {
            clickStatistics(BaseConstant.s50004_help)
            // The adapter's current rows stand in for the server list, so an empty list blocks the
            // request before any network call.
            if(urgentAdapter.getData().isEmpty()){
                toast("请先添加紧急联系人")
                return@setOnClickListener
            }

            AskConfirmDialog(requireContext()).also {
                it.setTitle("求助提示")
                it.setMsg("是否对所有紧急联系人发出求助信息")
                it.setPositiveListener {
                    val userId=getUserId()
                    if(userId == null){
                        toast("获取用户信息失败")
                    }else{
                        // The confirm dialog is closed below whether or not the vipFun block runs.
                        requireActivity().vipFun {
                            loadingDialog.setTitleText("发送中").show()
                            urgentViewModel.requestSendHelp(userId,
                                successAction = {

                                    showCustomDialog(requireContext()) {
                                        setContentView(R.layout.dialog_urgent_send_succeed)
                                        show()
                                        // Closes the success dialog after 3000 ms; an exception
                                        // from dismiss, for example when its window is already
                                        // gone, is swallowed.
                                        BaseConstant.mainHandler.postDelayed(
                                            { try { dismiss() } catch (e:Exception){  } }, 3000L
                                        )
                                    }

                                    loadingDialog.dismiss()
                                },
                                errorAction = {
                                    toast(it)
                                    loadingDialog.dismiss() })
                        }
                    }
                    it.dismiss()

                }
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == TO_CONTACTS_CODE) {

            // A cancelled pick clears phoneCall; an OK result without data leaves it set and does
            // nothing else.
            val contactData = if(resultCode == Activity.RESULT_OK) data?.data else {
                phoneCall = null
                null
            }

            if(contactData != null) {

                // A null projection returns every column of the picked phone row, which is where
                // the name and number columns are read from.
                var c: Cursor? = requireContext().contentResolver.query(
                    contactData, null, null, null, null
                )
                c?.moveToFirst()
                c?.apply {
                    //拿到选择通讯录联系人的姓名
                    val name = getString(getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    //拿到选择通讯录联系人的电话
                    val num = getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

                    iLog("$name,$num","选择了联系人")
                    close()
                    // Accepts only an 11-character result starting with '1': "13800138000" fills
                    // the input, but "02012345678" is also 11 characters and starts with '0', so
                    // "" is passed and a toast is shown.
                    val phone= formatPhoneNum(num)
                    if(phone.length == 11 && phone[0] == '1'){
                        phoneCall?.invoke(phone)
                    }else{
                        phoneCall?.invoke("")
                        toast("手机号格式不正确")
                    }
                    return
                }

            }



        }
    }

    /**
     * Reloads the contact list for the current user and decides which child of the ViewSwitcher is
     * shown.
     */
    internal fun updateUrgentList() {
        val userId=getUserId()
        if(userId == null){
            // With no user, or on a failed request, the switcher moves away from urgentView;
            // showNext toggles between the two children.
            if(requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).currentView == requireView().findViewById<LinearLayout>(R.id.urgentView)){
                requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).showNext()
            }
            return
        }
        loadingDialog.setTitleText("更新紧急联系人...").show()
        urgentViewModel.requestGetUrgentList(
            userId,
            success = {
                // A reply that lands after the view is gone (the screen was recreated) is dropped.
                if (view == null) return@requestGetUrgentList
                //更新adapter数据
                if((requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).currentView == requireView().findViewById<LinearLayout>(R.id.urgentView)) xor it.isNotEmpty()){
                    requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).showNext()
                }
                urgentAdapter.setData(it)
                urgentAdapter.deleteAction = {
                    deleteConfirmDialog.setPositiveListener {
                        loadingDialog.setTitleText("请稍后...").show()
                        urgentViewModel.requestDeleteUrgent(
                            userId,
                            it.fred_phone,
                            { loadingDialog.dismiss()
                                // Reloads the list after a successful delete, which also runs the
                                // view-switching check again.
                                updateUrgentList()
                                },
                            {loadingDialog.dismiss()
                                toast(it) }
                        )
                        deleteConfirmDialog.dismiss()
                    }
                    deleteConfirmDialog.show()
                }
                loadingDialog.dismiss()
            },
            error = {
                if (view == null) return@requestGetUrgentList
                //出错  切换SwitchView 到添加View
                if(requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).currentView == requireView().findViewById<LinearLayout>(R.id.urgentView)){
                    requireView().findViewById<ViewSwitcher>(R.id.urgentViewSwitcher).showNext()
                }
                loadingDialog.dismiss()
                toast(it) }
        )
    }

    /**
     * Returns null when there is no user info or it has no user_id; callers treat this as not
     * logged in.
     */
    internal fun getUserId():Int?{
        val user= UserInfo2.getUserInfo()
        return user?.user_id
    }

    /**
     * A single confirm dialog is reused for every row; only its positive listener changes between
     * uses.
     */
    private val deleteConfirmDialog:AskConfirmDialog by lazy {
        AskConfirmDialog(requireContext()).also {
            it.setTitle("删除提示")
            it.setMsg("点击确认后将删除该联系人，是否删除？")
        }
    }

    private val urgentAdapter:UrgentAdapter by lazy {
        UrgentAdapter()
    }

}
