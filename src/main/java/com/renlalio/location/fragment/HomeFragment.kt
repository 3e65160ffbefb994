/*
 * Shows the signed-in user's friend list, using the activity-scoped HomeViewModel together with
 * data held at class level on HomeViewModel (userDataModel and myselfUserBean). A login change,
 * pull-to-refresh and onResume each call requestFriendData, and the userDataModel observer then
 * pushes the result into FriendAdapter and stops the refresh spinner. initListener fills the
 * adapter's callback slots. A row menu sends the user to the track, remark, delete and visibility
 * actions. The remark, delete and visibility requests show loadingDialog and pass separate success
 * and failure objects that dismiss it later. A row's placeholder view can start a location
 * permission request, and the remembered switcher is synced when the result arrives.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.createDialog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.MessageActivity
import com.renlalio.location.activity.PreviewFriendTrackActivity
import com.renlalio.location.adapter.FriendAdapter
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MessageViewModel
import com.renlalio.location.service.LocationUpdateService
import java.text.SimpleDateFormat

class HomeFragment : Fragment(R.layout.fragment_home) {
    /**
     * Each of these getters calls findViewById on every access. requireView throws when there is
     * no view, while message returns null in that case, and onResume's callback checks for that
     * null.
     */
    private val friendRecyclerView get() = requireView().findViewById<RecyclerView>(R.id.friendRecyclerView)
    private val swipeRefresh get() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    private val msgIcon get() = requireView().findViewById<View>(R.id.msgIcon)
    private val addFriendBtn get() = requireView().findViewById<View>(R.id.addFriendBtn)
    private val tryUse get() = requireView().findViewById<View>(R.id.tryUse)
    private val message get() = view?.findViewById<View>(R.id.message)
    /**
     * Scoped to the host activity, so anything that gets HomeViewModel from the same activity
     * shares this instance.
     */
    private val homeViewModel by lazy { ViewModelProvider(requireActivity()).get(HomeViewModel::class.java) }
    private val homeActivityViewModel by lazy { HomeActivityViewModel.getInstance(requireActivity()) }
    /**
     * Internal so the success callback classes in this package can redraw rows. It starts empty
     * until userDataModel delivers data.
     */
    internal var friendAdapter = FriendAdapter(emptyList())

    /**
     * Created on first use and dismissed by the success and failure callback classes, so each
     * request that shows it needs both outcomes routed to one of them.
     */
    internal val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    /**
     * Formats the timestamp that each location update writes into myselfUserBean.create_time.
     */
    private val simpleDateFormat: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }

    /**
     * Played on msgIcon while a new message is flagged. REVERSE makes each repeat run backwards
     * from the previous one.
     */
    private val newMsgAnimation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.set_new_msg)
            .apply { repeatMode = Animation.REVERSE }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        friendRecyclerView.isNestedScrollingEnabled = true


        // A signed-in user triggers a friend reload with the spinner on. A null user or user_id
        // clears the view model's data instead.
        UserInfo2.observe(viewLifecycleOwner) {
            val userId = it?.user_id
            if (userId != null) {
                homeViewModel.requestFriendData(userId)
                swipeRefresh.isRefreshing = true
            } else homeViewModel.resetData()
        }

        friendRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        friendRecyclerView.adapter = friendAdapter

        // A null list is shown as empty. This observer is where refreshes started elsewhere in the
        // fragment turn their spinner off.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) { data ->
            friendAdapter.setData(data ?: emptyList())
            swipeRefresh.isRefreshing = false
        }

        // Null updates are ignored. Otherwise the shared myselfUserBean is overwritten in place,
        // and user_id falls back to 0 when nobody is signed in.
        LocationUpdateService.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            HomeViewModel.myselfUserBean.run {
                user_id = UserInfo2.userInfo?.user_id ?: 0
                longitude = it.longitude.toString()
                latitude = it.latitude.toString()
                create_time = simpleDateFormat.format(System.currentTimeMillis())
                place_str = it.address
            }
            // Only row 0 is redrawn, so the row that shows myselfUserBean has to be at position 0
            // for the new location to appear.
            friendAdapter.notifyItemChanged(0)
        }

        initListener()


        friendAdapter.setData(emptyList())
    }

    private fun initListener() {
        msgIcon.setOnClickListener {
            startActivity(Intent(requireContext(), MessageActivity::class.java))
        }
        addFriendBtn.setOnClickListener {
            clickStatistics(BaseConstant.s20001_addfriends)
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        // With no user there is nothing to load, so the spinner stops here. Otherwise the
        // userDataModel observer stops it.
        swipeRefresh.setOnRefreshListener {
            val userId = UserInfo2.userInfo?.user_id
            if (userId != null) {
                homeViewModel.requestFriendData(userId)
            } else swipeRefresh.isRefreshing = false
        }

        // The adapter calls this with a two-child switcher and its no-permission child. It wires
        // up a request on that child, then syncs which child is shown.
        friendAdapter.notPermissionAction = { switcher, view ->
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is checked again at click time because it may have been granted after
                // the row was bound.
                view.setOnClickListener {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermission(
                            this,
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ),
                            "查看当前位置需要使用到定位权限，当前应用没有定位权限，是否允许应用申请定位权限？",
                            requestCode = 921
                        )
                        // Only the most recently clicked switcher is kept, and
                        // onRequestPermissionsResult flips only that one.
                        notPermissionSwitcher = switcher
                        notPermissionView = view
                    }
                }
            }

            // Flip the switcher when the shown child no longer matches the permission state
            if ((switcher.currentView == view) xor
                (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED)
            ) switcher.showNext()
        }


        // activity is null once the fragment is detached, and then no menu opens. The label
        // follows friendHavePermission as it is when the menu opens.
        friendAdapter.menuSettingAction = setMenuSettingAction@{ userBean ->
            val dialog = activity?.createDialog(R.layout.dialog_friend_menu_setting) ?: return@setMenuSettingAction
            val seeSetText = dialog.findViewById<TextView>(R.id.seeSetText)
            seeSetText.text = if (userBean.friendHavePermission()) "不让ta看" else "让ta看"

            // Each option reads the adapter's action at click time, so the assignments below are
            // already in place. A null action is skipped, and the menu still closes.
            dialog.findViewById<LinearLayout>(R.id.friendTrack).setOnClickListener {
                friendAdapter.friendTrackAction?.invoke(userBean)
                dialog.dismiss()
            }
            dialog.findViewById<LinearLayout>(R.id.remarks).setOnClickListener {
                friendAdapter.reRemarksAction?.invoke(userBean)
                dialog.dismiss()
            }
            dialog.findViewById<LinearLayout>(R.id.deleteFriends).setOnClickListener {
                friendAdapter.deleteFriendAction?.invoke(userBean)
                dialog.dismiss()
            }
            dialog.findViewById<LinearLayout>(R.id.seeSet).setOnClickListener {
                friendAdapter.seeSetAction?.invoke(userBean)
                dialog.dismiss()
            }
            dialog.show()
        }
        friendAdapter.friendTrackAction = {
            requireActivity().toSeeFriendTrack(it)
        }
        friendAdapter.reRemarksAction = {
            modifyRemarks(it)
        }
        // A signed-out user gets a toast instead of the confirmation dialog.
        friendAdapter.deleteFriendAction = { bean ->
            val userId = UserInfo2.userInfo?.user_id
            if (userId == null) toast("获取用户id失败")
            else {
                // The builder is shared, so the positive button is rebound on every call to
                // capture the current bean and userId.
                deleteDialog.setPositiveButton("确定") { _, _ ->
                    loadingDialog.setTitleText("正在删除...").show()
                    homeViewModel.requestDeleteFriends(
                        userId,
                        bean.user_id,
                        DeleteFriendSuccessAction(this, bean),
                        DeleteFriendFailureAction(this)
                    )
                }
                // Builder.show creates a new AlertDialog from the shared builder each time.
                deleteDialog.show()
            }
        }
        friendAdapter.seeSetAction = { userBean ->
            val userId = UserInfo2.userInfo?.user_id
            if (userId == null) toast("获取用户id失败")
            else {
                // There is no confirmation here. The request is sent at once, and its callbacks
                // dismiss the loading dialog.
                loadingDialog.setTitleText("请稍后...").show()
                homeViewModel.requestNotSeeFriends(
                    userId,
                    userBean,
                    SeeSetSuccessAction(this, userBean),
                    SeeSetFailureAction(this)
                )
            }
        }

        tryUse.setOnClickListener {
            startActivity(Intent(requireContext(), PreviewFriendTrackActivity::class.java))
        }
    }


    /**
     * Built once and reused for every delete. The cancel button only closes the dialog.
     */
    private val deleteDialog by lazy {
        AlertDialog.Builder(requireContext())
            .setMessage("删除后,双方将不再是好友,双方位置将不再共享")
            .setNegativeButton("取消") { _, _ -> }
    }

    override fun onResume() {
        super.onResume()


        // Friends reload every time the fragment resumes. With no user, the spinner ends up off.
        val userId = UserInfo2.userInfo?.user_id
        if (userId == null) {
            swipeRefresh.isRefreshing = true
            swipeRefresh.isRefreshing = false
        } else {
            homeViewModel.requestFriendData(userId)
            swipeRefresh.isRefreshing = true

            // The callback may run after the view is gone. A null message view ends it before
            // msgIcon, which uses requireView, is touched.
            MessageViewModel.getNewMessageShow(userId) {
                if (message == null) return@getNewMessageShow
                message?.isSelected = it
                // The selected state and the icon animation both follow the new-message flag.
                // clearAnimation stops the animation when the flag is false.
                if (it) {
                    newMsgAnimation.repeatMode = Animation.REVERSE
                    msgIcon?.startAnimation(newMsgAnimation)
                } else {
                    msgIcon?.clearAnimation()
                }
            }
        }
    }



    /**
     * Set by the last permission click in a row. While both are still null, the result handler
     * leaves every switcher unchanged.
     */
    private var notPermissionSwitcher: ViewSwitcher? = null
    private var notPermissionView: View? = null


    private fun modifyRemarks(userBean: UserBean) {
        // A transparent, unpadded window stretched to full width, so the layout draws its own
        // background.
        val dialog: Dialog = Dialog(requireContext()).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_re_remarks)
        }

        val inputRemark = dialog.findViewById<EditText>(R.id.inputRemark)


        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }
        // userBean.user_id is the friend being renamed. Blank input keeps the dialog open and
        // shows a toast.
        dialog.findViewById<View>(R.id.tv_sure).setOnClickListener {
            val userId = UserInfo2.userInfo?.user_id
            if (userId == null) toast("获取用户id失败")
            else {
                val remarks = inputRemark.text?.toString().orEmpty()
                if (remarks.isNotBlank()) {
                    loadingDialog.setTitleText("请稍后...")
                    loadingDialog.show()
                    homeViewModel.requestModifyRemarks(
                        userId,
                        userBean.user_id,
                        remarks,
                        ModifyRemarksSuccessAction(userBean, remarks, this),
                        ModifyRemarksFailureAction(this)
                    )
                    // The edit dialog closes as soon as the request is sent. The callbacks report
                    // the result through a toast and loadingDialog.
                    dialog.dismiss()
                } else toast("请输入新昵称")
            }
        }

        dialog.show()

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The result goes to the activity before the fragment's own handling.
        activity?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // This is the same rule as in notPermissionAction: flip when "placeholder shown" and
        // "permission missing" disagree. For example, if permission was just granted while the
        // placeholder is shown, the check gives true xor false, so showNext reveals the other
        // child. If permission is still denied, true xor true leaves it unchanged.
        if ((notPermissionSwitcher?.currentView == notPermissionView) xor
            (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED)
        ) notPermissionSwitcher?.showNext()
    }
}
