/*
 * Holds a user's VIP data parsed from server JSON and shares the current user through one
 * LiveData. Expiry and server time strings become millisecond values only when first read, and the
 * VIP checks compare them. Visitor login loads the stored JSON, then asks the server for fresh VIP
 * info. A reply is saved, parsed, published and used to report the push token, and log out clears
 * both the stored copy and the LiveData.
 */
package com.renlalio.baselibrary.bean

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.google.gson.Gson
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 用户信息
 */
data class UserInfo2(
    val user_mobile: String,
    val user_vipLevel: Int,
    val user_vipExpire: String
) {
    var user_id = 0
    var server_time: String? = null   //服务器时间

    /**
     * Both cached getters treat 0 as not yet computed, so a result of 0 is parsed again on the
     * next read.
     */
    var serverTimeMillis: Long = 0
        private set
        get() {
            if (field == 0L) {
                field = getServiceDate()
            }
            return field
        }

    var vipExpire: Long = 0
        private set
        get() {
            if (field == 0L) {
                field = getVipDate()
            }
            return field
        }

    /**
     * 获取vip过期时间
     */
    private fun getVipDate(): Long {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        // The text is read in the device's default time zone, and text that does not match the
        // pattern makes parse throw rather than return null.
        val date = format.parse(user_vipExpire)
        return date?.time ?: 0
    }

    /**
     * 服务器时间
     */
    private fun getServiceDate(): Long {
        val server_time = this.server_time
        return if (server_time != null) {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            // Without server_time, isVip compares the expiry with the device clock.
            format.parse(server_time)?.time ?: System.currentTimeMillis()
        } else {
            //如果服务器没返回时间，则用系统时间代替
            System.currentTimeMillis()
        }
    }


    /**
     * 是否是永久会员
     */
    fun isPermanentVip(): Boolean {
        // 获取当前时间
        val currentTime = Calendar.getInstance()
        // 设置当前时间加上 1 年
        currentTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR) + 1)
        // 判断 vipExpireTime 是否大于当前时间加上 1 年
        return vipExpire > currentTime.timeInMillis
    }

    /**
     * isPermanentVip means the expiry lies more than one year past the device's current time. The
     * JvmName annotations keep these getters from clashing on the JVM with the same-signature
     * functions.
     */
    val isPermanentVip: Boolean
        @JvmName("permanentVipNow") get() = isPermanentVip()

    val isVip: Boolean
        @JvmName("vipNow") get() = isVip()

    /**
     * 是否是vip（vip过期时间大于服务器时间）
     */
    fun isVip(): Boolean {
        // An expiry equal to the server time counts as expired.
        return vipExpire > serverTimeMillis
    }


    companion object {

        private const val USER_INFO_DATA = "user_info_data"

        val userInfo: UserInfo2?
            @JvmName("currentUserInfo") get() = getUserInfo()

        val isCanUseVip: Boolean
            @JvmName("canUseVipNow") get() = isCanUseVip()

        //用户信息改变时通知
        val userInfoLiveData: MutableLiveData<UserInfo2?> = MutableLiveData(null)

        /**
         * 获取当前用户信息
         */
        fun getUserInfo(): UserInfo2? {
            return userInfoLiveData.value
        }

        /**
         * 用户信息改变时 被观察者
         */
        fun observe(owner: LifecycleOwner, observer: Observer<UserInfo2?>) {
            userInfoLiveData.observe(owner, observer)
        }

        /**
         * 退出登录
         */
        fun logOut() {
            // Writes an empty string rather than removing the key, so initLocalUserInfo later gets
            // null from Gson.
            SPUtil.getInstance().putString(USER_INFO_DATA, "")
            userInfoLiveData.value = null
        }

        /**
         * 是否能用vip功能：vip 或者试用期
         */
        fun isCanUseVip(): Boolean {
            // Short-circuits in order, so a VIP user returns true without consulting PagerEnum.
            return (getUserInfo()?.isVip() ?: false)
                    || PagerEnum.freeuseSwitch
                    || PagerEnum.trialTime()
        }

        /**
         * @return 用户是否有vip(不包括免费开关和试用期)
         */
        fun isVip(): Boolean {
            return getUserInfo()?.isVip() ?: false
        }

        /**
         * 游客登录
         */
        fun visitorLogin() {
            // Local data comes first so the request can send the stored user_id and mobile, or 0
            // and an empty string when nothing is stored.
            initLocalUserInfo()
            val info = getUserInfo()
            //请求vip信息
            val map = mapOf("user_id" to (info?.user_id ?: 0), "mobile" to (info?.user_mobile ?: ""))
            // A reply goes straight to updateUserInfo, and a failed request leaves the locally
            // loaded user in place.
            LocationNetworkUtil.sendPostSecret(
                "http://api.server.example/location/charge/vipInfo",
                map,
                { updateUserInfo(it) },
                { }
            )
        }

        /**
         * 服务器传来用户信息
         */
        fun updateUserInfo(userInfo: String) {
            // The raw string is stored before parsing, so even text that fails to parse is what
            // the next initLocalUserInfo reads.
            SPUtil.getInstance().putString(USER_INFO_DATA, userInfo)
            val gson = Gson()
            try {
                // postValue lets this run on a network callback thread, and observers are notified
                // later on the main thread.
                val info = gson.fromJson<UserInfo2>(userInfo, UserInfo2::class.java)
                //通知用户信息更改
                userInfoLiveData.postValue(info)

                //上传设备token到服务器
                val deviceToken = PushHelper.getDeviceToken()
                iLog(info.toString(), "更新用户信息")
                if (deviceToken != null) {
                    PushHelper.requestPushDeviceToken(info.user_id, deviceToken)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // 初始化本地用户信息
        private fun initLocalUserInfo() {
            val json = SPUtil.getInstance().getString(USER_INFO_DATA)
            val gson = Gson()
            try {
                // An empty stored string makes Gson return null, which ends the method with no
                // user set, and a parse error is swallowed.
                val data = gson.fromJson(json, UserInfo2::class.java)?:return
                // Setting value directly, unlike postValue in updateUserInfo, must happen on the
                // main thread.
                userInfoLiveData.value = data
                val deviceToken = PushHelper.getDeviceToken()
                if (deviceToken != null) {
                    PushHelper.requestPushDeviceToken(data.user_id, deviceToken)
                }
                iLog(json, "用户信息")
            } catch (e: Exception) {
            }
        }
    }
}
