/*
 * Sends the SMS-code and phone-login requests and keeps the latest of each, so a repeat call
 * cancels the earlier one and onCleared cancels both. On login success the returned data object
 * replaces the stored user info before the caller's success runs.
 */
package com.renlalio.baselibrary.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.postForResult

class LoginViewModel : ViewModel() {
    /**
     * Kept only for cancellation; Volley delivers no callback for a cancelled request.
     */
    private var verifyCode: StringRequest? = null
    private var bindMobile: StringRequest? = null

    /**
     * 请求短信验证码
     */
    fun getVerifyCode(
        userId: String,
        phone: String,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        verifyCode?.cancel()
        verifyCode = postForResult(
            address = "http://api.server.example/location/user/getVerifyCode",
            body = mapOf("user_id" to userId, "mobile" to phone),
            tag = "获取验证码",
            successAction = { success() },
            failAction = fail
        )
    }

    /**
     * 手机号登录：把手机号绑到当前（游客）账号，或登录该手机号已有的账号
     */
    fun bindMobile(
        phone: String,
        code: String,
        oaid: String,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        bindMobile?.cancel()
        // user_id is 0 when no one is logged in.
        bindMobile = postForResult(
            address = "http://api.server.example/location/user/bindMobile",
            body = mapOf(
                "user_id" to (UserInfo2.userInfo?.user_id ?: 0),
                "mobile" to phone,
                "code" to code,
                "oaid" to oaid
            ),
            tag = "登录",
            successAction = {
                UserInfo2.updateUserInfo(it.getJSONObject("data").toString())
                success()
            },
            failAction = fail
        )
    }

    override fun onCleared() {
        super.onCleared()
        verifyCode?.cancel()
        bindMobile?.cancel()
    }
}
