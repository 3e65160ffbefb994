package com.renlalio.baselibrary.network

import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant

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
            override fun getParams(): Map<String, String> = body.mapValues { it.value.toString() }
        }
        BaseConstant.volley.add(request)
        return request
    }
}
