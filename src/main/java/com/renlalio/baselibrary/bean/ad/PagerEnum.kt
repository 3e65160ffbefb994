/*
 * Keeps server-sent feature switches and the current user's free-trial expiry. requestSwitch posts
 * the user id (0 when logged out) and on success writes the two companion flags and the state of
 * both enum constants; a failed request leaves them at their previous values, which start as
 * false. The expiry lives in SPUtil under a per-user key. trialTime compares it with the clock,
 * and tryTrial stores a new expiry from the server and calls visitorLogin before it reports back.
 */
package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.postForResult
import com.renlalio.baselibrary.utils.SPUtil
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 服务器下发的开关（默认全关）和试用期
 */
enum class PagerEnum {
    freetrialSwitch,
    alertSwitch;

    /**
     * Mutable on a constant, so each value acts as a process-wide flag.
     */
    var state: Boolean = false

    companion object {
        /**
         * Joined with the user id, so each account on the device keeps its own expiry.
         */
        private const val TRIAL_EXPIRE_KEY = "trial_expire_time_k_"

        var freeuseSwitch: Boolean = false
        var agreementSwitch: Boolean = false

        /**
         * 从服务器读取开关
         */
        fun requestSwitch() {
            postForResult(
                address = "http://api.server.example/location/charge/switches",
                body = mapOf("user_id" to (UserInfo2.userInfo?.user_id ?: 0)),
                tag = "开关",
                successAction = {
                    it.getJSONObject("data").run {
                        // getBoolean throws on a missing key, and postForResult catches the throw,
                        // so fields assigned before it keep their new values.
                        freeuseSwitch = getBoolean("freeuse")
                        agreementSwitch = getBoolean("agreement")
                        freetrialSwitch.state = getBoolean("freetrial")
                        alertSwitch.state = getBoolean("alert")
                    }
                },
                failAction = { }
            )
        }

        /**
         * 是否在试用期内
         */
        fun trialTime(): Boolean = trialExpireTime() > System.currentTimeMillis()

        /**
         * 当前用户试用期结束时间（毫秒），没有试用过为 0
         */
        fun trialExpireTime(): Long {
            // Logged out reads as 0, which trialTime treats as expired.
            val userId = UserInfo2.userInfo?.user_id ?: return 0
            return SPUtil.getInstance().getLong(TRIAL_EXPIRE_KEY + userId, 0)
        }

        /**
         * 向服务器申请试用（试用开关打开且从未试用过时才会成功）
         */
        fun tryTrial(action: (success: Boolean, msg: String) -> Unit) {
            val userId = UserInfo2.userInfo?.user_id
            if (userId == null) {
                action(false, "请先登录")
                return
            }
            // If expire_time fails to parse, the throw happens inside this handler, and
            // postForResult then calls action(false, ...) with the tag failure text.
            postForResult(
                address = "http://api.server.example/location/charge/freeTrial",
                body = mapOf("user_id" to userId),
                tag = "试用",
                successAction = {
                    val expire = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        .parse(it.getJSONObject("data").getString("expire_time"))?.time ?: 0L
                    SPUtil.getInstance().putLong(TRIAL_EXPIRE_KEY + userId, expire)
                    // 刷新用户信息，让观察者按试用期重新显示
                    UserInfo2.visitorLogin()
                    action(true, it.getString("msg"))
                },
                failAction = { action(false, it) }
            )
        }
    }
}
