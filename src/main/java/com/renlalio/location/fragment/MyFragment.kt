/*
 * Builds the account screen. It watches the current user and uses it to set the avatar state, the
 * phone-number label and the VIP line. It also wires each row to an action: VIP purchase, sharing
 * a link, login or logout, or a settings page. The user observer and onResume both write the VIP
 * line, so whichever runs last decides its text. The last user delivered is cached in userInfo and
 * read by the login and logout clicks.
 */
package com.renlalio.location.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.openVip
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.QuestionActivity
import com.renlalio.location.activity.SetPermissionActivity
import com.renlalio.location.activity.SettingsMoreActivity
import com.renlalio.location.activity.UseTutorialsActivity
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.MyViewModel

import java.text.SimpleDateFormat
import java.util.Locale

class MyFragment : Fragment(R.layout.fragment_my) {
    /**
     * Last value delivered by the UserInfo2 observer. It stays null until the first delivery, so
     * taps before then act as if no one is logged in.
     */
    private var userInfo: UserInfo2? = null
    /**
     * Obtained through the activity's ViewModelProvider, so the instance is scoped to the host
     * activity rather than to this fragment.
     */
    private val myViewModel by lazy {
        ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
    }
    /**
     * Built on first use, which must happen while the fragment is attached because requireContext
     * throws otherwise. The user cannot cancel it, so each share-link outcome has to dismiss it.
     */
    val loadingDialog by lazy {
        LoadingDialog(requireContext())
            .setTitleText("请稍后...")
            .setCancelable(false)
    }
    /**
     * Lazy, so referring to homeViewModel declared below is fine as long as the first read happens
     * after attachment.
     */
    private val oneClickLogin by lazy { homeViewModel.oneClickLogin }

    private val homeViewModel by lazy { HomeActivityViewModel.getInstance(requireActivity()) }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        // Bound to the view lifecycle so updates stop with the view; a null value means nobody is
        // logged in.
        UserInfo2.observe(viewLifecycleOwner) {
            // The avatar is selected only when a user exists, which lets its drawable reflect
            // login state.
            requireView().findViewById<ImageView>(R.id.myHead).isSelected = it != null
            userInfo = it
            requireView().findViewById<TextView>(R.id.userName).text = it?.user_mobile ?: "点击登录"
            // VIP users see either the permanent label or the expiry as yyyy-MM-dd, for example
            // 2030-01-31.
            if (it?.isVip == true) {
                if (it.isPermanentVip) {
                    requireView().findViewById<TextView>(R.id.vipValidity).text = "永久会员"
                } else {
                    requireView().findViewById<TextView>(R.id.vipValidity).text =
                        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(it.vipExpire)
                }
                // The same view is reused across updates, so a listener left from a non-VIP state
                // must be removed here.
                requireView().findViewById<TextView>(R.id.vipValidity)
                    .setOnClickListener(null)
            } else {
                // Non-VIP users see the open-VIP prompt, and tapping it runs the openHuiy row's
                // handler, giving the same statistic and VIP page as tapping that row.
                requireView().findViewById<TextView>(R.id.vipValidity).text = "开通vip"
                requireView().findViewById<TextView>(R.id.vipValidity).setOnClickListener {
                    requireView().findViewById<RelativeLayout>(R.id.openHuiy).performClick()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A non-VIP user whose trial expiry is still in the future gets that expiry, e.g. 06-30
        // 14:05:09, in place of the prompt. A later observer update puts the prompt back.
        if ((UserInfo2.userInfo?.isVip == true).not()
            && PagerEnum.trialExpireTime() > System.currentTimeMillis()
        ) {
            requireView().findViewById<TextView>(R.id.vipValidity).text =
                SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(PagerEnum.trialExpireTime())
        }
    }

    private fun initListener() {
        // A long press shows the user id; with no user it reads ID:null.
        requireView().findViewById<ImageView>(R.id.myHead).setOnLongClickListener {
            toast("ID:${UserInfo2.userInfo?.user_id}")
            true
        }
        // An avatar tap behaves exactly like a tap on the info block.
        requireView().findViewById<ImageView>(R.id.myHead).setOnClickListener {
            requireView().findViewById<LinearLayoutCompat>(R.id.myInfo).performClick()
        }
        requireView().findViewById<RelativeLayout>(R.id.openHuiy).setOnClickListener {
            clickStatistics(BaseConstant.s60002_my_open_vip)
            activity?.openVip()
        }
        requireView().findViewById<RelativeLayout>(R.id.shareFriend).setOnClickListener {
            clickStatistics(BaseConstant.s60004_my_share)

            loadingDialog.show()
            // The first callback receives the share text and sends it as a plain-text ACTION_SEND;
            // the second receives an error message to toast. Both dismiss the dialog first.
            myViewModel.requestShareLink({
                loadingDialog.dismiss()
                val send = Intent(Intent.ACTION_SEND)
                send.putExtra(Intent.EXTRA_TEXT, it)
                send.type = "text/plain"
                startActivity(send)
            }, {
                loadingDialog.dismiss()
                toast(it)
            })
        }
        requireView().findViewById<RelativeLayout>(R.id.question).setOnClickListener {
            clickStatistics(BaseConstant.s60005_my_qa)
            startActivity(Intent(requireContext(), QuestionActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {

            clickStatistics(BaseConstant.s60006_my_customer_service)

            startActivity(Intent(requireContext(), FeedbackActivity::class.java))

        }
        requireView().findViewById<LinearLayoutCompat>(R.id.myInfo).setOnClickListener {
            // A non-empty phone number counts as logged in. Logged-in users must confirm logout,
            // while others start one-click login through the home view model.
            if (userInfo?.user_mobile?.isNotEmpty() == true) {
                clickStatistics(BaseConstant.s60003_my_exit)
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            } else {
                clickStatistics(BaseConstant.s60001_my_head_login)
                oneClickLogin.getLoginToken()
            }
        }
        // Uses the same login test as myInfo, but after a confirmed logout the page scrolls back
        // to the top. Logged-out users only get a toast.
        requireView().findViewById<RelativeLayout>(R.id.logOut).setOnClickListener {
            if (userInfo?.user_mobile?.isNotEmpty() == true) {
                clickStatistics(BaseConstant.s60003_my_exit)
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                        requireView().findViewById<ScrollView>(R.id.scrollView).scrollTo(0, 0)
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            } else {
                toast("您还未登录")
            }

        }
        requireView().findViewById<RelativeLayout>(R.id.myMessage).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsMoreActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.useTutorial).setOnClickListener {
            startActivity(Intent(requireContext(), UseTutorialsActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.permission).setOnClickListener {
            clickStatistics(BaseConstant.s60007_my_permission_setting)
            startActivity(Intent(requireContext(), SetPermissionActivity::class.java))
        }
    }
}
