/*
 * Runs the message-center requests: paging messages by type and answering friend requests, plus a
 * new-message check kept in shared preferences. Instance requests are collected in one list and a
 * newer call never cancels an older one; onCleared cancels them all together. The companion pair
 * needs no instance. getNewMessageShow compares the newest time on the first page of all messages
 * with the stored time. updateOldCount moves that stored time forward once messages have been
 * seen.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.network.dataList
import com.renlalio.baselibrary.network.postForResult
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.fragment.MessageFragment

/**
 * Shared by the message pages of one activity, so no page cancels another page's request.
 */
class MessageViewModel : ViewModel() {
    /**
     * Every request this instance has started, kept only so onCleared can cancel them.
     */
    private val requests = ArrayList<StringRequest>()

    companion object {
        private const val OLD_MESSAGE_TIME_KEY = "old_message_time_k"

        /**
         * 是否有比上次看过的更新的消息
         */
        fun getNewMessageShow(userId: Int, action: (Boolean) -> Unit) {
            // An empty page gives 0, which never beats the stored time, since that starts at 0 and
            // only grows. For example, with 1000 stored and 1200 newest the mark shows; after
            // updateOldCount(1200) the same page no longer shows it.
            postForResult(
                address = "http://position.example/location/notice/messageList",
                body = mapOf("user_id" to userId, "type" to MessageFragment.MessageType.all.id, "page" to 1),
                tag = "新消息",
                successAction = {
                    val newest = it.dataList(MessageBean::class.java).maxOfOrNull { bean -> bean.lastUpdateTime } ?: 0L
                    action(newest > SPUtil.getInstance().getLong(OLD_MESSAGE_TIME_KEY, 0L))
                },
                failAction = { action(false) }
            )
        }

        /**
         * 记录看过的最新消息时间
         */
        fun updateOldCount(time: Long) {
            // Only moves forward: with 1200 stored, updateOldCount(900) leaves 1200, so seeing an
            // older page never brings the new-message mark back.
            if (time > SPUtil.getInstance().getLong(OLD_MESSAGE_TIME_KEY, 0L)) {
                SPUtil.getInstance().putLong(OLD_MESSAGE_TIME_KEY, time)
            }
        }
    }

    fun requestAgree(
        userId: Int,
        msgId: Int,
        senderId: Int,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        // Agreeing also sends the sender's id, which rejecting does not send.
        requests += postForResult(
            address = "http://position.example/location/notice/agree",
            body = mapOf("user_id" to userId, "msg_id" to msgId, "sendout_user_id" to senderId),
            tag = "同意好友请求",
            successAction = { success() },
            failAction = fail
        )
    }

    fun requestReject(
        userId: Int,
        msgId: Int,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        requests += postForResult(
            address = "http://position.example/location/notice/reject",
            body = mapOf("user_id" to userId, "msg_id" to msgId),
            tag = "拒绝好友请求",
            successAction = { success() },
            failAction = fail
        )
    }

    /**
     * 一页消息，新的在前；type 为 all(-1) 时不分类型
     */
    fun requestMessage(
        type: MessageFragment.MessageType,
        userId: Int,
        page: Int,
        success: (List<MessageBean>) -> Unit,
        fail: (String) -> Unit
    ) {
        requests += postForResult(
            address = "http://position.example/location/notice/messageList",
            body = mapOf("user_id" to userId, "type" to type.id, "page" to page),
            tag = "获取消息",
            successAction = { success(it.dataList(MessageBean::class.java)) },
            failAction = fail
        )
    }

    override fun onCleared() {
        super.onCleared()
        requests.forEach { it.cancel() }
    }
}
