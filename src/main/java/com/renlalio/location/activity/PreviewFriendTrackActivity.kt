/*
 * Shows a preview of a movement track on a map. Once the map view reports ready, a fixed list of
 * points is drawn as start and end markers joined by a polyline, and the camera moves to the
 * centre of the points' bounding box. Two time fields hold the start and end of the selected
 * range. Their setters clamp the value, toast the reason and refresh the matching text view, and
 * the marker snippets read these fields when drawTrack runs. Each lifecycle callback is passed on
 * to the map view after super.
 */
package com.renlalio.location.activity

import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.wz.location.map.extend.kAnimateCamera
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.PolylineOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.location.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * 行动轨迹　预览
 *
 */
class PreviewFriendTrackActivity :
    AppCompatActivity(R.layout.activity_preview_friend_track) {

    companion object {
        // 预览用的固定轨迹点（经度 to 纬度）
        private val locationList by lazy {
            val list = listOf(
                114.069897 to 22.533227,
                114.069511 to 22.524784,
                114.069382 to 22.516736,
                114.070498 to 22.512098,
                114.080455 to 22.508847,
                114.086978 to 22.501750,
                114.119164 to 22.505319,
                114.126460 to 22.504010,
                114.147177 to 22.492488,
                114.170051 to 22.445177
            )
            // The pairs are written longitude first, so each LatLng is built with second as
            // latitude and first as longitude.
            List(list.size) { index ->
                LatLng(list[index].second, list[index].first)
            }
        }
    }


    /**
     * 开始时间毫秒
     */
    private var startTimeValue = 0L
        set(value) {
            // Keeps the start at least one hour before the current end: with the end at 12:00, a
            // start of 11:30 becomes 11:00 and a toast explains why. Because this check reads
            // endTimeValue, the end must be set before the start, as onCreate does.
            var time = value
            if (time > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
                this@PreviewFriendTrackActivity.longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
                time = endTimeValue - TimeUnit.HOURS.toMillis(1)
            }
            field = time
            findViewById<TextView>(R.id.startTimeText)?.let {
                it.text =
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
            }
        }

    /**
     * 结束时间毫秒
     */
    private var endTimeValue = 0L
        set(value) {
            // An end that is not after the start, or that is later than now, is replaced by the
            // current time, so the stored end never lies in the future at the moment it is set.
            var time = value
            if (time <= startTimeValue) {
                this@PreviewFriendTrackActivity.longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
                time = System.currentTimeMillis()
            } else if (time > System.currentTimeMillis()) {
                this@PreviewFriendTrackActivity.longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
                time = System.currentTimeMillis()
            }

            field = time
            findViewById<TextView>(R.id.endTimeText)?.let {
                it.text =
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view gets the saved state first. Drawing waits for the ready listener, so no
        // marker or line is added before then.
        findViewById<WZMap>(R.id.wzMap).onCreate(savedInstanceState)
        findViewById<WZMap>(R.id.wzMap).setMapReadyListener {
            drawTrack(locationList.toList())
            moveMapFocus(locationList.toList())
        }

        findViewById<TextView>(R.id.lastAddress).text =
            "最后位置:北京市宣武区白纸坊东街路北万寿公园"
        // The end is set first so the start setter has a real end to compare against. The default
        // range is the last 24 hours, which passes both clamps.
        endTimeValue = System.currentTimeMillis()
        startTimeValue = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)

    }


    /**
     * 绘制轨迹
     */
    private fun drawTrack(points: List<LatLng>) {
        // removeLayer is called even for an empty list, which then returns before any marker or
        // line is added.
        findViewById<WZMap>(R.id.wzMap).removeLayer()
        if (points.isEmpty()) return
        val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        //起点
        val startOptions = MarkerOptions()
            .title("起点")
            .position(points.first())
            .snippet(timeFormat.format(startTimeValue))
            .icon(
                BitmapFactory.decodeResource(
                    this@PreviewFriendTrackActivity.resources,
                    R.mipmap.ic_location_start
                )
            )
        // The snippets show the start and end fields as month-day and time at the moment of
        // drawing, not times taken from the points.
        findViewById<WZMap>(R.id.wzMap).addMarker(
            startOptions
        )
        //终点
        val endOptions = MarkerOptions()
            .title("终点")
            .position(points.last())
            .snippet(timeFormat.format(endTimeValue))
            .icon(
                BitmapFactory.decodeResource(
                    this@PreviewFriendTrackActivity.resources,
                    R.mipmap.ic_location_end
                )
            )
        findViewById<WZMap>(R.id.wzMap).addMarker(
            endOptions
        )

        //Marker 的点击事件
        findViewById<WZMap>(R.id.wzMap).setOnMarkerClickListener { marker ->
            //如果当前有对应marker的infoWindow并且是显示状态
            if (marker?.isInfoWindowShown == true) {
                //隐藏infoWindow
                marker.hideInfoWindow()
            } else {
                //显示infoWindow
                marker?.showInfoWindow()
            }

            //事件要被消费掉
            true
        }

        // The polyline is only added on API 23 and above, so older versions show just the two
        // markers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val options = PolylineOptions()
                .addAll(points)
                .color(0xAAFF0000.toInt())
                .width(4.0f)
            findViewById<WZMap>(R.id.wzMap).addPolyline(options)
        }

    }

    /**
     * 移动到Points所有点的中点
     */
    private fun moveMapFocus(points: List<LatLng>) {
        // Each bound is seeded with the first point, so the list must not be empty. The four
        // passes together find the bounding box.
        var south = points.first().lat
        points.forEach {
            south = min(south, it.lat)
        }
        var north = points.first().lat
        points.forEach {
            north = max(north, it.lat)
        }
        var west = points.first().lon
        points.forEach {
            west = min(west, it.lon)
        }
        var east = points.first().lon
        points.forEach {
            east = max(east, it.lon)
        }
        // Centres on the middle of the box, not the average point. For the preview points,
        // longitudes 114.069382 and 114.170051 give 114.1197165, and latitudes 22.445177 and
        // 22.533227 give 22.489202. Longitude is passed first.
        findViewById<WZMap>(R.id.wzMap).kAnimateCamera(
            (west + east) / 2.0,
            (south + north) / 2.0

        )

    }


    override fun onStart() {
        super.onStart()
        findViewById<WZMap>(R.id.wzMap).onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WZMap>(R.id.wzMap)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WZMap>(R.id.wzMap)?.onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<WZMap>(R.id.wzMap).onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<WZMap>(R.id.wzMap).onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WZMap>(R.id.wzMap)?.onDestroy()
    }

}
