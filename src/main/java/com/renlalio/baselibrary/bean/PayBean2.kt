/*
 * Holds order fields and flattens them, under the server's field names, into a form-post map.
 */
package com.renlalio.baselibrary.bean

/**
 * 下单参数
 */
data class PayBean2(
    val user_id: Int,
    val vip_id: Int,
    val price: Float,
    val pay_type: String
) {
    fun toMap(): Map<String, Any> =
        mapOf("user_id" to user_id, "vip_id" to vip_id, "price" to price, "pay_type" to pay_type)
}
