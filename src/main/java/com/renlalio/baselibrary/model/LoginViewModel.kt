package com.renlalio.baselibrary.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class LoginViewModel : ViewModel() {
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
        verifyCode = LocationNetworkUtil.sendPostSecret(
            address = "http://api.server.example/location/user/getVerifyCode",
            body = mapOf("user_id" to userId, "mobile" to phone),
            successAction = {
                iLog(it, "获取验证码")
                try {
                    JSONObject(it).run {
                        val msg = getString("msg")
                        if (getInt("code") == 200) {
                            success.invoke()
                        } else {
                            fail(msg)
                        }
                    }
                } catch (e: Exception) {
                    fail("服务异常")
                    e.printStackTrace()
                }
            }, failAction = {
                fail("服务异常")
                eLog(it, "获取验证码")
            }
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
        bindMobile = LocationNetworkUtil.sendPostSecret(
            address = "http://api.server.example/location/user/bindMobile",
            body = mapOf(
                "user_id" to (UserInfo2.userInfo?.user_id ?: 0),
                "mobile" to phone,
                "code" to code,
                "oaid" to oaid
            ),
            successAction = {
                iLog(it, "手机号登录")
                try {
                    JSONObject(it).run {
                        val msg = getString("msg")
                        if (getInt("code") == 200) {
                            UserInfo2.updateUserInfo(getJSONObject("data").toString())
                            success.invoke()
                        } else {
                            fail(msg)
                        }
                    }
                } catch (e: Exception) {
                    fail("登录失败")
                    e.printStackTrace()
                }
            }, failAction = {
                fail("登录失败,$it")
                eLog(it, "手机号登录")
            }
        )
    }

    override fun onCleared() {
        super.onCleared()
        verifyCode?.cancel()
        bindMobile?.cancel()
    }
}
