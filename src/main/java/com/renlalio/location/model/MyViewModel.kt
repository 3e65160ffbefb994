/*
 * Fetches the user's share link and hands the response's data string to the caller; a newer
 * request cancels a pending one, and onCleared cancels it too.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.postForResult

class MyViewModel : ViewModel() {
    private var shareLink: StringRequest? = null

    /**
     * 分享链接（由服务器按用户生成）
     */
    fun requestShareLink(success: (String) -> Unit, fail: (String) -> Unit) {
        shareLink?.cancel()
        // A user id of 0 is sent when no user is logged in.
        shareLink = postForResult(
            address = "http://api.server.example/location/user/shareLink",
            body = mapOf("user_id" to (UserInfo2.userInfo?.user_id ?: 0)),
            tag = "获取分享链接",
            successAction = { success(it.getString("data")) },
            failAction = fail
        )
    }

    override fun onCleared() {
        super.onCleared()
        shareLink?.cancel()
    }
}
