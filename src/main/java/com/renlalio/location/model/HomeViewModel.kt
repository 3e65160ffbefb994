/*
 * Holds the friend list shown on the home screen and the friend actions behind it. The list lives
 * in companion LiveData, so every HomeViewModel instance and any caller of removeFriend share one
 * list. Its first entry is the same myselfUserBean object on each load and reset, changed in
 * place. Each request kind keeps its own slot: starting one cancels the earlier request of that
 * kind, and onCleared cancels all four. requestFriendData and resetData write the LiveData; the
 * other requests only report through the passed callbacks.
 */
package com.renlalio.location.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.dataList
import com.renlalio.baselibrary.network.postForResult
import com.renlalio.location.bean.UserBean

class HomeViewModel : ViewModel() {
    /**
     * One slot per request kind; a non-null value is the latest request sent, kept so it can be
     * cancelled.
     */
    private var friendData: StringRequest? = null
    private var deleteFriends: StringRequest? = null
    private var notSeeFriends: StringRequest? = null
    private var modifyRemarks: StringRequest? = null

    companion object {
        /**
         * 自己在第一位，其后是好友
         */
        val myselfUserBean = UserBean()
        /**
         * Starts with only the self entry before any friend list has loaded.
         */
        val userDataModel: MutableLiveData<List<UserBean>> = MutableLiveData(listOf(myselfUserBean))

        /**
         * Builds a new list without the first element equal to bean and sets it, so observers are
         * notified; a null value is treated as an empty list.
         */
        fun removeFriend(bean: UserBean) {
            userDataModel.value = (userDataModel.value ?: emptyList()) - bean
        }
    }

    /**
     * 好友列表
     */
    fun requestFriendData(userId: Int) {
        // Cancelling first keeps a slower reply to an earlier load from overwriting the list after
        // a newer load.
        friendData?.cancel()
        friendData = postForResult(
            address = "http://position.example/location/first/friendList",
            body = mapOf("user_id" to userId),
            tag = "获取好友列表",
            successAction = {
                val list = ArrayList<UserBean>()
                list.add(myselfUserBean.apply {
                    // apply changes the shared myselfUserBean itself before it goes into the new
                    // list, so anyone still holding the old list sees the new id and mobile too.
                    user_id = userId
                    user_mobile = UserInfo2.userInfo?.user_mobile ?: ""
                })
                list.addAll(it.dataList(UserBean::class.java))
                userDataModel.value = list
            }, failAction = {
                // 重新发出当前数据，让刷新圈停下
                userDataModel.value = userDataModel.value
            }
        )
    }

    /**
     * 退出登录：只剩自己
     */
    fun resetData() {
        friendData?.cancel()
        myselfUserBean.user_id = 0
        myselfUserBean.user_mobile = ""
        userDataModel.value = listOf(myselfUserBean)
    }

    /**
     * Only reports the server's answer through the callbacks; it leaves userDataModel unchanged,
     * which removeFriend handles separately.
     */
    fun requestDeleteFriends(
        userId: Int,
        friendId: Int,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        deleteFriends?.cancel()
        deleteFriends = postForResult(
            address = "http://position.example/location/first/deleteFriend",
            body = mapOf("user_id" to userId, "fred_id" to friendId),
            tag = "删除好友",
            successAction = { success() },
            failAction = fail
        )
    }

    /**
     * 切换好友能否看我
     */
    fun requestNotSeeFriends(
        userId: Int,
        userBean: UserBean,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        // The target state is computed once, before sending, and written to the bean only on
        // success. For example, if the friend may see the user now, have is false and the server
        // is asked to deny. The bean flips only after the request succeeds, so a repeat tap while
        // it is pending computes the same target.
        val have = !userBean.friendHavePermission()
        notSeeFriends?.cancel()
        notSeeFriends = postForResult(
            address = "http://position.example/location/first/setLook",
            body = mapOf("user_id" to userId, "fred_id" to userBean.user_id, "look" to userBean.permissionToInt(have)),
            tag = "设置查看权限",
            successAction = {
                userBean.setFriendPermission(have)
                success()
            },
            failAction = fail
        )
    }

    fun requestModifyRemarks(
        userId: Int,
        friendId: Int,
        remark: String,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        modifyRemarks?.cancel()
        modifyRemarks = postForResult(
            address = "http://position.example/location/first/modifyRemark",
            body = mapOf("user_id" to userId, "fred_id" to friendId, "remark" to remark),
            tag = "修改备注",
            successAction = { success() },
            failAction = fail
        )
    }

    override fun onCleared() {
        super.onCleared()
        friendData?.cancel()
        deleteFriends?.cancel()
        notSeeFriends?.cancel()
        modifyRemarks?.cancel()
    }
}
