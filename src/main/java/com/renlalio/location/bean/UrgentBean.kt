package com.renlalio.location.bean

/**
 * 紧急联系人
 */
data class UrgentBean(val fred_phone: String = "")
