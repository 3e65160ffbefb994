/*
 * Sends add, modify, delete and list requests for location reminders between a user and a friend.
 * Each reminder has a distance and a place, given as address text with longitude and latitude
 * strings. Adding and modifying share the saveRail slot, so starting either cancels a pending add
 * or modify; deletes and list loads have their own slots. onCleared cancels all three slots, and
 * results reach the caller only through the given lambdas.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.network.dataList
import com.renlalio.baselibrary.network.postForResult
import com.renlalio.location.bean.RailAddressBean

class RailAddressViewModel : ViewModel() {
    private var saveRail: StringRequest? = null
    private var deleteRail: StringRequest? = null
    private var railList: StringRequest? = null

    fun requestAddRail(
        senderId: Int,
        receiveId: Int,
        senderPhone: String,
        receivePhone: String,
        distance: Int,
        address: String,
        longitude: String,
        latitude: String,
        note: String,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        // Shared with requestModifyRail, so an add quickly followed by a modify leaves only the
        // modify's callbacks live.
        saveRail?.cancel()
        saveRail = postForResult(
            address = "http://position.example/location/rail/add",
            body = mapOf(
                "user_id" to senderId,
                "fred_id" to receiveId,
                "user_phone" to senderPhone,
                "fred_phone" to receivePhone,
                "distance" to distance,
                "place_str" to address,
                "longitude" to longitude,
                "latitude" to latitude,
                "remark" to note
            ),
            tag = "添加提醒",
            successAction = { success() },
            failAction = fail
        )
    }

    fun requestModifyRail(
        id: Int,
        senderId: Int,
        receiveId: Int,
        distance: Int,
        address: String,
        longitude: String,
        latitude: String,
        note: String,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        // Unlike an add, a modify names the reminder by id and sends no phone numbers.
        saveRail?.cancel()
        saveRail = postForResult(
            address = "http://position.example/location/rail/modify",
            body = mapOf(
                "id" to id,
                "user_id" to senderId,
                "fred_id" to receiveId,
                "distance" to distance,
                "place_str" to address,
                "longitude" to longitude,
                "latitude" to latitude,
                "remark" to note
            ),
            tag = "修改提醒",
            successAction = { success() },
            failAction = fail
        )
    }

    fun requestDeleteRail(
        id: Int,
        userId: Int,
        friendId: Int,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        deleteRail?.cancel()
        // A delete also names the reminder by id, sending both user ids with it.
        deleteRail = postForResult(
            address = "http://position.example/location/rail/delete",
            body = mapOf("id" to id, "user_id" to userId, "fred_id" to friendId),
            tag = "删除提醒",
            successAction = { success() },
            failAction = fail
        )
    }

    fun requestRailList(
        userId: Int,
        friendId: Int,
        success: (List<RailAddressBean>) -> Unit,
        fail: (String) -> Unit
    ) {
        // The list is per user and friend pair; cancelling the older load keeps its list from
        // being delivered after a newer one was asked for.
        railList?.cancel()
        railList = postForResult(
            address = "http://position.example/location/rail/list",
            body = mapOf("user_id" to userId, "fred_id" to friendId),
            tag = "获取提醒列表",
            successAction = { success(it.dataList(RailAddressBean::class.java)) },
            failAction = fail
        )
    }

    override fun onCleared() {
        super.onCleared()
        saveRail?.cancel()
        deleteRail?.cancel()
        railList?.cancel()
    }
}
