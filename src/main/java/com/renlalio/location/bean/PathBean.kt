package com.renlalio.location.bean

/**
 * 轨迹上的一个点
 */
class PathBean(val latitude: String = "", val longitude: String = "")
