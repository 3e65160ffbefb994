/*
 * Posts form fields through the shared Volley queue and turns JSON replies into success or failure
 * callbacks. sendPostSecret returns the queued request so callers can cancel it. postForResult
 * logs the raw reply, parses it and passes failures to failAction as text, and dataList maps a
 * reply's data array to typed objects with Gson.
 */
package com.renlalio.baselibrary.network

import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

object LocationNetworkUtil {
    /**
     * 以表单字段 POST，回调在主线程；调用方可 cancel 返回的请求
     */
    fun sendPostSecret(
        address: String,
        body: Map<String, Any>,
        successAction: (String) -> Unit,
        failAction: (String) -> Unit
    ): StringRequest {
        val request = object : StringRequest(Method.POST, address, { successAction(it) },
            { failAction(it.message ?: it.toString()) }) {
            // Each value becomes its toString text, e.g. price 12.5f posts as 12.5.
            override fun getParams(): Map<String, String> = body.mapValues { it.value.toString() }
        }
        BaseConstant.volley.add(request)
        return request
    }
}

/**
 * 发送请求并读取 {"code":200,"msg":"..","data":..}：code 为 200 时交出整个回复，否则交出 msg
 */
fun postForResult(
    address: String,
    body: Map<String, Any>,
    tag: String,
    successAction: (JSONObject) -> Unit,
    failAction: (info: String) -> Unit
): StringRequest = LocationNetworkUtil.sendPostSecret(
    address = address,
    body = body,
    successAction = {
        iLog(it, tag)
        try {
            JSONObject(it).run {
                // Read before the code check, so a reply lacking msg fails with the tag text even
                // at code 200.
                val msg = getString("msg")
                if (getInt("code") == 200) {
                    // Inside the try, so an exception thrown by the caller's handler also ends in
                    // failAction.
                    successAction.invoke(this)
                } else {
                    failAction(msg)
                }
            }
        } catch (e: Exception) {
            failAction("${tag}失败")
            e.printStackTrace()
        }
    }, failAction = {
        failAction("${tag}失败,$it")
        eLog(it, tag)
    }
)

/**
 * For dataList, an empty data array gives an empty list; each element is read as JSON text and
 * mapped to the given type.
 */
private val gson = Gson()

/**
 * 回复里 data 数组的每一项按 [type] 读出
 */
fun <T> JSONObject.dataList(type: Class<T>): List<T> =
    getJSONArray("data").run { (0 until length()).map { gson.fromJson(getString(it), type) } }
