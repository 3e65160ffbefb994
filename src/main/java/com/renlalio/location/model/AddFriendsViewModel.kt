/*
 * Sends a friend invitation from a user to a phone number as a POST through
 * LocationNetworkUtil.sendPostSecret, and reports the result through two callbacks. Only one
 * invitation request is kept at a time. Each new call cancels the previous one, and clearing the
 * view model cancels any pending one.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class AddFriendsViewModel : ViewModel() {
    private var addFriend: StringRequest? = null
    fun requestAddFriends(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (info: String) -> Unit
    ) {
        // Volley does not deliver a response for a cancelled request, so an earlier invite's reply
        // cannot reach the callbacks of this call.
        addFriend?.cancel()
        addFriend = LocationNetworkUtil.sendPostSecret(
            address = "http://position.example/location/notice/sendInvite",
            body = mapOf(
                "user_id" to userId,
                "user_type" to BaseConstant.user_type,
                "fred_phone" to phoneNumber
            ),
            successAction = {
                iLog(it, "添加好友请求")
                try {
                    JSONObject(it).run {
                        val msg = getString("msg")
                        // Only code 200 counts as success. Any other code passes the server's msg
                        // to failAction. Because msg is read first, a reply without it throws even
                        // on success and ends in the catch below.
                        if (getInt("code") == 200) {
                            successAction.invoke()
                        } else {
                            failAction(msg)
                        }
                    }
                } catch (e: Exception) {
                    // A malformed body or a missing code or msg field ends here with a fixed
                    // message instead of the server text.
                    failAction("发送好友请求失败")
                    e.printStackTrace()
                }
            }, failAction = {
                failAction("发送好友请求失败,$it")
                eLog(it, "添加好友请求")
            }
        )
    }

    override fun onCleared() {
        super.onCleared()
        addFriend?.cancel()
    }
}
