package com.renlalio.location.bean

/**
 * 最后一次定位
 */
data class MyLocation(val latitude: Double, val longitude: Double, val address: String?)
