/*
 * Manages a user's emergency contacts: adding and deleting them by phone number, listing them, and
 * asking all of them for help with one request that carries only the user id. Each of the four
 * request kinds keeps one slot: a new call cancels the pending one of the same kind, and onCleared
 * cancels all four. Results go only to the caller's lambdas; the list arrives parsed from the
 * response's data list.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.network.dataList
import com.renlalio.baselibrary.network.postForResult
import com.renlalio.location.bean.UrgentBean

class UrgentViewModel : ViewModel() {
    private var addUrgent: StringRequest? = null
    private var urgentList: StringRequest? = null
    private var deleteUrgent: StringRequest? = null
    private var sendHelp: StringRequest? = null

    fun requestAddUrgent(
        userId: Int,
        phone: String,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        // Adding and deleting use separate slots, so a delete started while an add is pending does
        // not cancel the add.
        addUrgent?.cancel()
        addUrgent = postForResult(
            address = "http://position.example/location/urgent/add",
            body = mapOf("user_id" to userId, "fred_phone" to phone),
            tag = "添加紧急联系人",
            successAction = { success() },
            failAction = fail
        )
    }

    fun requestGetUrgentList(
        userId: Int,
        success: (List<UrgentBean>) -> Unit,
        error: (String) -> Unit
    ) {
        urgentList?.cancel()
        urgentList = postForResult(
            address = "http://position.example/location/urgent/list",
            body = mapOf("user_id" to userId),
            tag = "获取紧急联系人",
            successAction = { success(it.dataList(UrgentBean::class.java)) },
            failAction = error
        )
    }

    fun requestDeleteUrgent(
        userId: Int,
        phone: String,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        deleteUrgent?.cancel()
        deleteUrgent = postForResult(
            address = "http://position.example/location/urgent/delete",
            body = mapOf("user_id" to userId, "fred_phone" to phone),
            tag = "删除紧急联系人",
            successAction = { success() },
            failAction = fail
        )
    }

    /**
     * 向所有紧急联系人求助
     */
    fun requestSendHelp(
        userId: Int,
        successAction: () -> Unit,
        errorAction: (String) -> Unit
    ) {
        // A second tap while a help request is pending cancels the first, so only the latest
        // request's callbacks can run.
        sendHelp?.cancel()
        sendHelp = postForResult(
            address = "http://position.example/location/urgent/sendHelp",
            body = mapOf("user_id" to userId),
            tag = "发送求助",
            successAction = { successAction() },
            failAction = errorAction
        )
    }

    override fun onCleared() {
        super.onCleared()
        addUrgent?.cancel()
        urgentList?.cancel()
        deleteUrgent?.cancel()
        sendHelp?.cancel()
    }
}
