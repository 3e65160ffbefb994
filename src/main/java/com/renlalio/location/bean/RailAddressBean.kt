package com.renlalio.location.bean

/**
 * 围栏（地点提醒）
 */
data class RailAddressBean(
    val id: Int = 0,
    val remark: String = "",
    val place_str: String = "",
    val longitude: String = "",
    val latitude: String = ""
)
