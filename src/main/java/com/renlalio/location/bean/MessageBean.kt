/*
 * Models a friend or help message read from a server record and turns its raw fields into display
 * text. The type and status codes choose the wording in textContent and statusResult. isMySelfSend
 * compares the sender id with the logged-in user to pick first- or second-person phrasing, and
 * showTime formats the update time. agree and reject change status in place, so textContent,
 * statusResult and isAgree reflect the new state on their next read.
 */
package com.renlalio.location.bean

import android.text.format.DateUtils
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MessageBean {
    //消息类型 type 默认1好友消息 2求助消息
    //消息状态 status 默认1为待处理  2同意 3不同意


    companion object {
        /**
         * Shared by all instances and built on first use.
         */
        private val simpleDateFormat: SimpleDateFormat by lazy {
            createSimpleDateFormat()
        }

        /**
         * Pads hours and minutes to two digits, so 7 formats as 07.
         */
        private val numberFormat: NumberFormat by lazy {
            NumberFormat.getInstance().apply { minimumIntegerDigits = 2 }
        }

    }

    val create_time: String = ""
    //赋值同意或者是不同意
    fun agree() {
        status = 2
    }

    fun reject() {
        status = 3
    }

    /**
     * Computed once on first read and then cached, so the relative text does not advance
     * afterwards. It is null when update_time cannot be parsed.
     */
    val showTime: String? by lazy {
        //一小时内显示xx分钟前
        //如果是当年时间，显示xx月xx日 xx:xx
        //否则显示创建时间的日期部分
        val calendar = Calendar.getInstance()
        val lastUpdateTime = lastUpdateTime
        if (lastUpdateTime == 0L) return@lazy null
        calendar.timeInMillis = lastUpdateTime
        val elapsed = System.currentTimeMillis() - calendar.timeInMillis
        if (elapsed < DateUtils.HOUR_IN_MILLIS) {
            // Integer division truncates. elapsed = 150000 ms gives 2, and anything under 60000 ms
            // gives 0, which shows as 刚刚.
            val time = elapsed / 1000 / 60//解决小于一分钟的问题
            time.toString().let {
                if (it == "0") {
                    "刚刚"
                } else {
                    "${it}分钟前"
                }
            }
        } else {
            // Within the current year, a zero-based month of 2, day 5 and time 9:03 give 3月5日
            // 09:03. In other years the result is the first ten characters of create_time.
            val nowCalendar = Calendar.getInstance()
            nowCalendar.timeInMillis = System.currentTimeMillis()
            if (nowCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                (calendar.get(Calendar.MONTH) + 1).toString() + "月" +
                        calendar.get(Calendar.DATE).toString() + "日 " +
                        numberFormat.format(calendar.get(Calendar.HOUR_OF_DAY)) +
                        ":" + numberFormat.format(calendar.get(Calendar.MINUTE))
            } else {
                create_time.take(10)
            }
        }
    }
    val update_time: String = ""
    val content: String = ""

    /**
     * Parses update_time on every read. An empty or malformed string yields 0, which showTime
     * treats as no time.
     */
    val lastUpdateTime: Long
        get() {
            return try {
                simpleDateFormat.parse(update_time)?.time ?: 0
            } catch (e: Exception) {
                0
            }
        }
    val id: Int = 0
    var receive_phone: String = ""
    val type: Int = 0//消息的类型
    var status: Int = 0//消息的状态
    var sendout_phone: String = ""
    val sendout_user_id: Int = 0//发出人id
    val receive_user_id: Int = 0//接收人id
    /**
     * Returns false when no user info is available.
     */
    val isMySelfSend: Boolean
        get() {
            UserInfo2.getUserInfo()?.let {
                if (sendout_user_id == it.user_id) {
                    return true
                }
            }
            return false
        }
    val textContent: String
        get() {
            return when (type) {
                1 -> {
                    when (status) {
                        1 -> {
                            // For a pending request, the receiver's text ends with a sentence
                            // chosen by BaseConstant.channel. The _vivo and _huawei channels get a
                            // location-sharing notice, and other channels a plain question.
                            if (isMySelfSend) {
                                "已成功向用户 $receive_phone 发送好友请求，请等待对方同意"
                            } else {
                                "用户 $sendout_phone 希望添加你为好友，" +
                                        if (BaseConstant.channel == "_vivo" || BaseConstant.channel == "_huawei") {
                                            "同意之后你的位置信息将被共享给对方。"
                                        } else {
                                            "是否同意？"
                                        }
                            }
                        }
                        2 -> {
                            if (isMySelfSend) {
                                "用户 $receive_phone 已同意您的好友请求"
                            } else {
                                "您已同意用户 $sendout_phone 的添加好友请求。"
                            }
                        }
                        3 -> {
                            if (isMySelfSend) {
                                "用户 $receive_phone 已拒绝了您的好友请求"
                            } else {
                                "您已拒绝了用户 $sendout_phone 的添加好友请求。"
                            }
                        }
                        else -> ""
                    }
                }
                // Type 2 ignores status. Types 3 and 4 show the server content unchanged, and any
                // other type or status gives an empty string.
                2 -> {
                    if (isMySelfSend) {
                        "你已向紧急联系人发出了求助请求。"
                    } else {
                        "好友 $sendout_phone 需要紧急协助,请尽快联系TA!"
                    }
                }
                3 -> {
                    content
                }
                4 -> {
                    content
                }
                else -> ""
            }
        }
    val isUrgent: Boolean
        get() = type == 2
    /**
     * Null for any status outside 1 to 3.
     */
    val statusResult: String?
        get() {
            return when (status) {
                1 -> "待处理"
                2 -> "已同意"
                3 -> "已拒绝"
                else -> null
            }
        }
    val isAgree: Boolean
        get() = status == 2

}

/**
 * Builds the parser for update_time with a fixed Chinese locale instead of the device default.
 */
private fun createSimpleDateFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
