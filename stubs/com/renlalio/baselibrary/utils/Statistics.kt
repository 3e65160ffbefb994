// Stand-in for the analytics and push SDKs, which can't be had here: events are only logged, and there is
// no push token.
package com.renlalio.baselibrary.utils

fun clickStatistics(event: String) {
    iLog(event, "统计")
}

object PushHelper {
    fun getDeviceToken(): String? = null

    fun requestPushDeviceToken(userId: Int, token: String) {
        iLog("$userId,$token", "推送")
    }
}
