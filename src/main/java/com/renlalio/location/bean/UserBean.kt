/*
 * Holds one record linking a host user and a guest user, and turns its raw fields into what the
 * current viewer sees. Each viewer-relative accessor compares the companion's userId, the
 * logged-in user's id, with host_user_id: a host viewer reads and writes the host_* fields, and
 * any other viewer, including one not logged in, uses the guest_* fields. Permission flags hold 1
 * or 2, and setFriendPermission toggles them in place. showTime parses create_time with a shared
 * formatter, while address looks at the device's location providers when no place name is stored.
 */
package com.renlalio.location.bean

import android.content.Context
import android.location.Geocoder
import android.location.LocationManager
import android.text.format.DateUtils
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.model.HomeViewModel
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UserBean {
    var id: Int = 0
    var user_id: Int = 0
    private var host_user_id: Int = 0
    private var guest_user_id: Int = 0
    private var host_remark_guest: String = ""
    private var guest_remark_host: String = ""
    var user_mobile: String = ""
    var longitude = "0"
    var latitude = "0"
    /**
     * Must match the companion pattern yyyy-MM-dd HH:mm; anything else leaves createTime and
     * showTime null.
     */
    var create_time: String = ""

    var host_look_guest: Int = 0

    //1：有该权限，2：没有
    var guest_look_host: Int = 0
    var place_str: String? = null

    /**
     * An empty or malformed create_time makes parse throw, and that is caught here as null.
     */
    private val createTime: Long?
        get() = try {
            simpleDateFormat.parse(create_time)?.time
        } catch (e: Exception) {
            null
        }

    val showTime: String?
        get() {
            val calendar = Calendar.getInstance()
            val createTime = createTime ?: return null
            calendar.timeInMillis = createTime
            val elapsed = System.currentTimeMillis() - calendar.timeInMillis
            // Under one hour the age is shown in whole minutes, e.g. 150000 ms gives "2分钟前" and
            // anything under 60000 ms gives "刚刚". It is worked out from create_time on every read.
            return if (elapsed < DateUtils.HOUR_IN_MILLIS) {
                (elapsed / 1000 / 60).let {
                    if (it == 0L) "刚刚" else "$it" + "分钟前"
                }
            } else {
                val nowCalendar = Calendar.getInstance()
                nowCalendar.timeInMillis = System.currentTimeMillis()
                // In the current year the time shows as month, day, hour and minute, e.g. 3月5日
                // 09:07 with numberFormat padding; otherwise take(10) keeps the yyyy-MM-dd part of
                // create_time.
                if (nowCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                    (calendar.get(Calendar.MONTH) + 1).toString() + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日 " +
                            numberFormat.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                            numberFormat.format(calendar.get(Calendar.MINUTE))
                } else {
                    create_time.take(10)
                }
            }
        }

    fun seePermission(): Boolean {
        // Compared with equals, so a copy with the same stored fields as the viewer's own bean is
        // always visible.
        if (this == HomeViewModel.myselfUserBean) {
            return true
        }
        // A host viewer needs host_look_guest to see the guest; any other viewer goes by
        // guest_look_host.
        return if (userId != null && (userId == host_user_id)) {
            host_look_guest == 1
        } else {
            guest_look_host == 1
        }
    }

    /**
     * Mirrors seePermission by reading the other side's flag, i.e. whether the friend may see the
     * viewer.
     */
    fun friendHavePermission(): Boolean {
        return (if (userId != null && (userId == host_user_id)) {
            guest_look_host
        } else {
            host_look_guest
        }) == 1
    }

    fun setFriendPermission(have: Boolean) {
        val look = if (userId != null && (userId == host_user_id)) {
            guest_look_host
        } else {
            host_look_guest
        }
        // Only acts when the requested state differs from the current one; look % 2 + 1 turns 1
        // into 2, 2 into 1 and the default 0 into 1, so have=false on a 0 flag leaves it at 0.
        if (have xor (look == 1)) {
            if (userId != null && (userId == host_user_id)) {
                guest_look_host = look % 2 + 1
            } else {
                host_look_guest = look % 2 + 1
            }
        }
    }

    fun isOneSelf(): Boolean {
        // False when not logged in, because userId is then null.
        return userId != null && userId == user_id
    }

    /**
     * Unlike remark, an empty remark comes back as null here rather than falling back to
     * user_mobile.
     */
    val realRemark: String?
        get() {
            val remark = if (userId != null && (userId == host_user_id)) {
                host_remark_guest
            } else {
                guest_remark_host
            }
            return remark.ifEmpty { null }
        }

    var remark: String
        get() {
            val remark = if (userId != null && (userId == host_user_id)) {
                host_remark_guest
            } else {
                guest_remark_host
            }
            return remark.ifEmpty { user_mobile }
        }
        set(value) {
            if (userId != null && (userId == host_user_id)) {
                host_remark_guest = value
            } else {
                guest_remark_host = value
            }
        }

    /**
     * Uses the same 1 and 2 encoding as the look flags.
     */
    fun permissionToInt(have: Boolean): Int {
        return if (have) 1 else 2
    }

    val address: String
        get() {
            return if (place_str == "未知" || place_str == null) {
                // Only the viewer's own record, or any record when nobody is logged in, checks
                // whether location is switched on; other users just get 未知.
                if (UserInfo2.userInfo?.user_id == user_id || UserInfo2.userInfo?.user_id == null) {
                    //是自己或未登录，检查定位服务是否打开
                    val locationManager = BaseConstant.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val providers = arrayOf(
                        LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER,
                        LocationManager.PASSIVE_PROVIDER,
                        LocationManager.PASSIVE_PROVIDER
                    )
                    var isOpen = false
                    // Stops at the first enabled provider, so one enabled provider is enough for
                    // 未知.
                    for (provider in providers) {
                        if (locationManager.isProviderEnabled(provider)) {
                            isOpen = true
                            break
                        }
                    }
                    return if (isOpen) {
                        "未知"
                    } else {
                        "未打开定位服务"
                    }
                } else {
                    "未知"
                }
            } else {
                // Any other stored place name is shown as it is.
                place_str ?: toAddress(latitude, longitude) ?: "未知"
            }
        }
    var isOpen = true
    /**
     * isOpen and the time fields worked out from create_time are left out here and in hashCode,
     * so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means an instance of a subclass never equals a plain UserBean.
        if (javaClass != other?.javaClass) return false

        other as UserBean

        if (id != other.id) return false
        if (user_id != other.user_id) return false
        if (host_user_id != other.host_user_id) return false
        if (guest_user_id != other.guest_user_id) return false
        if (host_remark_guest != other.host_remark_guest) return false
        if (guest_remark_host != other.guest_remark_host) return false
        if (user_mobile != other.user_mobile) return false
        if (longitude != other.longitude) return false
        if (latitude != other.latitude) return false
        if (create_time != other.create_time) return false
        if (host_look_guest != other.host_look_guest) return false
        if (guest_look_host != other.guest_look_host) return false
        if (place_str != other.place_str) return false

        return true
    }

    /**
     * Hashes the same fields in the same order as equals, with a null place_str counting as 0.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + user_id
        result = 31 * result + host_user_id
        result = 31 * result + guest_user_id
        result = 31 * result + host_remark_guest.hashCode()
        result = 31 * result + guest_remark_host.hashCode()
        result = 31 * result + user_mobile.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + create_time.hashCode()
        result = 31 * result + host_look_guest
        result = 31 * result + guest_look_host
        result = 31 * result + (place_str?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * One formatter is shared by all instances and fixes the format that createTime accepts.
         */
        private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        private val numberFormat by lazy {
            NumberFormat.getInstance().apply {
                // Pads single digits, so 7 becomes 07 in showTime.
                minimumIntegerDigits = 2
            }
        }

        /**
         * Read again on every access, so viewer-relative results follow login changes.
         */
        val userId
            get() = UserInfo2.userInfo?.user_id

        /**
         * Asks Geocoder for at most one result and returns its first address line; an empty result
         * or any exception gives null.
         */
        fun toAddress(latitude: String, longitude: String) =
            try {
                val list = Geocoder(BaseConstant.context).getFromLocation(latitude.toDouble(), longitude.toDouble(), 1)
                list?.firstOrNull()?.getAddressLine(0)
            } catch (e: Exception) {
                null
            }
    }
}
