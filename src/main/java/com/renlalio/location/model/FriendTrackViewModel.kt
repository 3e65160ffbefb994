/*
 * Fetches a friend's location track between two times and turns the JSON reply into a list of
 * PathBean points for the caller. The millisecond times are formatted as text before the POST. The
 * reply must carry code 200. Each element of its data array is then parsed with Gson, and points
 * with a zero latitude or longitude are dropped. Only one track request is kept: a new call or
 * clearing the view model cancels the previous one.
 */
package com.renlalio.location.model

import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.bean.PathBean
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class FriendTrackViewModel : ViewModel() {
    private var seeTrack: StringRequest? = null
    /**
     * One Gson instance is reused for every element of every reply.
     */
    private val gson = Gson()

    /**
     * 查看好友轨迹
     * @param userId Int
     * @param fred_id Int
     * @param start_time Long
     * @param end_time Long
     * @param successAction (List<PathBean>) -> Unit
     * @param failAction (String) -> Unit
     */
    fun requestSeeFriends(
        userId: Int,
        fred_id: Int,
        start_time: Long,
        end_time: Long,
        successAction: (list: List<PathBean>) -> Unit,
        failAction: (info: String) -> Unit
    ) {
        seeTrack?.cancel()
        // format(Long) treats the value as milliseconds since the epoch and renders it in the
        // device's default time zone. Locale.CHINA does not change the zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        seeTrack = LocationNetworkUtil.sendPostSecret(
            address = "http://position.example/location/first/checkTrack",
            body = mapOf(
                "user_id" to userId,
                "fred_id" to fred_id,
                "start_time" to format.format(start_time),
                "end_time" to format.format(end_time)
            ),
            successAction = {
                iLog(it, "查看好友轨迹")
                try {
                    JSONObject(it).run {
                        val msg = getString("msg")
                        if (getInt("code") == 200) {
                            getJSONArray("data").run {
                                val pathBeans = ArrayList<PathBean>()
                                for (i in 0 until length()) {
                                    // getString(i) yields the element's JSON text, which Gson maps
                                    // onto PathBean. An element that cannot be mapped throws, and
                                    // the whole list fails through the catch.
                                    gson.fromJson(getString(i), PathBean::class.java)
                                        .apply {
                                            if (latitude.toDoubleOrNull() == 0.0 || longitude.toDoubleOrNull() == 0.0) {
                                                return@apply
                                            }
                                            pathBeans.add(this)
                                        }
                                }
                                // An empty data array still counts as success and delivers an
                                // empty list.
                                successAction.invoke(pathBeans)
                            }
                        } else {
                            failAction(msg)
                        }
                    }
                } catch (e: Exception) {
                    // Parse errors report the exception's own message, falling back to the fixed
                    // text when it has none.
                    failAction(e.message ?: "转换失败")
                    eLog(e.stackTraceToString())
                }
            }, failAction = {
                failAction("服务异常")
                eLog(it, "查看好友轨迹")
            })
    }

    override fun onCleared() {
        super.onCleared()
        seeTrack?.cancel()
    }
}
