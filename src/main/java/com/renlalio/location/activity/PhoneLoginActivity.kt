/*
 * Drives a phone-number login screen. The user enters a number, requests an SMS code, agrees to
 * the terms and submits the number and code to LoginViewModel. Both requests share one loading
 * dialog. Each request reports back through a success callback and a failure callback. The screen
 * closes either after a successful bind or when the UserInfo2 observer sees a non-empty mobile
 * number.
 */
package com.renlalio.location.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import lib.comment.oaid.getOaid

class PhoneLoginActivity : AppCompatActivity(R.layout.activity_phone_number_login_base),
    CoroutineScope by MainScope() {
    /**
     * Built on first use through ViewModelProvider, so the instance is scoped to this activity.
     */
    private val loginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }
    /**
     * Read once when the activity is constructed, so a later change to UserInfo2 does not reach
     * it. When it is null, the SMS request sends an empty string instead.
     */
    private val userId = UserInfo2.userInfo?.user_id
    /**
     * Used by both the code request and the login request. Each callback path dismisses it.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply { setTitleText("请稍后...") }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closes the screen as soon as the observed user has a bound mobile number. A null user or
        // an empty number keeps the screen open.
        UserInfo2.observe(this) {
            if (it?.user_mobile?.isNotEmpty() == true) finish()
        }
        val agreementText = SpannableStringBuilder()
        val userAgreement = SpannableString("《用户协议》")
        // The click span covers the full bracketed title, so tapping either bracket also opens the
        // page.
        userAgreement.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoUserAgreement(this@PhoneLoginActivity)
            }
        }, 0, userAgreement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacyPolicy = SpannableString("《隐私政策》")
        privacyPolicy.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.gotoPrivacyPolicy(this@PhoneLoginActivity)
            }
        }, 0, privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The colour span ends at length - 1, so for "《用户协议》" (6 chars) it covers indices 0 to 4
        // and the closing 》 keeps the default text colour; the click span still covers all 6.
        userAgreement.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF285FF5")),
            0,
            userAgreement.length - 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacyPolicy.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF285FF5")),
            0,
            privacyPolicy.length - 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Builds "登录即同意《用户协议》和《隐私政策》" in that order, so the spans keep their own offsets inside
        // the combined text.
        findViewById<TextView>(R.id.agreement).text = agreementText.append(SpannableString("登录即同意")).append(
            userAgreement
        ).append("和").append(privacyPolicy)
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpans.
        findViewById<TextView>(R.id.agreement).movementMethod = LinkMovementMethod.getInstance()

        initListener()

    }

    private fun initListener() {
        // Sets the default agreement state. For channel "_huawei" or "_vivo" it starts unchecked,
        // and the user must tap it before logging in. Every other channel takes
        // PagerEnum.agreementSwitch.
        findViewById<LinearLayout>(R.id.protocol).isSelected =
            if (BaseConstant.channel == "_huawei" || BaseConstant.channel == "_vivo") {
                false
            } else {
                PagerEnum.agreementSwitch
            }
        findViewById<LinearLayout>(R.id.protocol).setOnClickListener {
            // The LinearLayout's selected flag is the only record of consent, and toLogin checks
            // it later.
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val phone = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // Only the length is checked, so "1234567890a" passes. An input of 10 characters stops
            // here without any request.
            if (phone.length != 11) {
                toast(this, "请输入11位的手机号")
                return@setOnClickListener
            }
            // The button stays disabled while the request runs. On success it stays disabled until
            // the countdown ends. On failure it is re-enabled right away.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            clickStatistics(BaseConstant.s10005_get_sms_code_click)
            // The first lambda runs on success. The second receives the failure message.
            loginViewModel.getVerifyCode(userId?.toString() ?: "", phone, {
                toast(this, "验证码已成功发送到你的手机上")
                clickStatistics(BaseConstant.s10006_get_sms_code_success)
                loadingDialog.dismiss()
                // 60-second countdown before the code can be requested again
                thread {
                    // Runs on a background thread and sleeps 1 s per step, posting each label
                    // change to the UI thread; 60 steps give about one minute. It ends early
                    // once the screen is finishing or destroyed, so it does not hold the screen.
                    for (i in 60 downTo 1) {
                        // This check runs once per second. If it returns early, the final block
                        // that re-enables the button is skipped.
                        if (isFinishing || isDestroyed) return@thread
                        runOnUiThread {
                            findViewById<TextView>(R.id.getVerifyCode).text = "${i}s后重新获取"
                        }
                        Thread.sleep(1000)
                    }
                    // Reached only after all 60 steps. It restores the button's original label and
                    // enabled state.
                    runOnUiThread {
                        findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                        findViewById<TextView>(R.id.getVerifyCode).text = "获取验证码"
                    }
                }
            }, {
                clickStatistics(BaseConstant.s10007_get_sms_code_failed)
                loadingDialog.dismiss()
                // Re-enabling here lets the user retry at once, with no countdown.
                findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
                toast(this, "验证码发送失败，$it")
            })
        }
        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            // Consent is checked before the phone and code. The keyboard is hidden before the
            // toast is shown.
            if (!findViewById<LinearLayout>(R.id.protocol).isSelected) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                toast(this, "请先同意用户协议")
                return@setOnClickListener
            }
            var phone = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // The number is checked again at this point. It is not compared with the number the
            // code was sent to.
            if (phone.length != 11) {
                toast(this, "请输入11位的手机号")
                return@setOnClickListener
            }
            var code = findViewById<EditText>(R.id.inputVerifyCode).text.toString()
            if (code.isBlank()){
                toast(this, "请输入验证码")
                return@setOnClickListener
            }
            // getOaid() is called inside this coroutine, together with the bind request.
            lifecycleScope.launch {
                loadingDialog.show()
                clickStatistics(BaseConstant.s10008_sms_login_click)
                loginViewModel.bindMobile(phone, code, getOaid(), {
                    clickStatistics(BaseConstant.s10009_sms_login_success)
                    loadingDialog.dismiss()
                    // Finishing here closes the screen even if the UserInfo2 observer has not
                    // fired yet.
                    finish()
                    }, {
                    clickStatistics(BaseConstant.s10010_sms_login_failed)
                    loadingDialog.dismiss()
                    // The failure value is shown directly as the toast text.
                    toast(this@PhoneLoginActivity, it)
                })
            }
        }
    }

}
