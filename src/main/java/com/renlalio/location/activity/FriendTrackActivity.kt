package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.wz.location.map.extend.kAnimateCamera
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.PolylineOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.location.R
import com.renlalio.location.bean.PathBean
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.location.model.FriendTrackViewModel
import com.renlalio.location.model.MyViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Shows a friend's recorded path for a chosen time range on a WZMap. The two time labels feed
 * startTimeValue and endTimeValue. upDataTrack sends both to FriendTrackViewModel, and the points
 * that come back are drawn as start and end markers joined by a red line.
 */
class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track_new) {

    companion object {

        /**
         * Extra keys shared by getIntent and the readers in this activity; the time keys are read
         * back with -1 as the default when absent.
         */
        private const val FRIEND_INFO_KEY = "friend_key"

        private const val START_TIME_KEY = "start_time_k"

        private const val END_TIME_KEY = "end_time_k"

        /**
         * The friend travels as a Gson JSON string rather than a Parcelable, and the lazy friend
         * property parses it back.
         */
        fun getIntent(context: Context, friend: FriendInfo): Intent {
            return Intent(context, FriendTrackActivity::class.java).also {
                it.putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
            }
        }

        /**
         * Adds an explicit time range in epoch milliseconds; onCreate uses it only if it passes
         * its range checks, and otherwise falls back to the last 24 hours.
         */
        fun getIntent(
            context: Context,
            friend: FriendInfo,
            startTime: Long,
            endTime: Long
        ): Intent {
            return Intent(context, FriendTrackActivity::class.java).also {
                it.putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
                it.putExtra(START_TIME_KEY, startTime)
                it.putExtra(END_TIME_KEY, endTime)
            }
        }
    }


    data class FriendInfo(
        val friendId: Int,
        val remark: String,
        val phone: String,
        val address: String
    )

    /**
     * Null when the extra is missing or cannot be parsed into FriendInfo; the title then falls
     * back to an empty string and upDataTrack sends no request.
     */
    private val friend: FriendInfo? by lazy {
        try {
            Gson().fromJson(intent.getStringExtra(FRIEND_INFO_KEY), FriendInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private val friendTrackViewModel: FriendTrackViewModel by lazy {
        ViewModelProvider(this).get(FriendTrackViewModel::class.java)
    }


    /**
     * Epoch milliseconds; stays 0 until the map-ready callback sets both ends, so setters called
     * before that compare against 0.
     */
    private var startTimeValue: Long = 0

    private val timePickerDialog: TimePickerFragment by lazy { TimePickerFragment() }

    private var endTimeValue: Long = 0


    /**
     * Keeps the start at least one hour before the current end. For example, with the end at
     * 10:00, a pick of 9:30 becomes 9:00 and a pick of 8:00 is kept. The label is then refreshed
     * from the stored, possibly adjusted value.
     */
    fun setStartTimeValue(value: Long) {
        startTimeValue = if (value > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
            longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            endTimeValue - TimeUnit.HOURS.toMillis(1)
        } else {
            value
        }
        findViewById<TextView?>(R.id.startTimeText)?.let {
            it.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(startTimeValue)
        }
    }

    /**
     * Any end not after the current start, or lying in the future, is replaced by the current
     * time; a valid past end after the start is kept as given.
     */
    fun setEndTimeValue(value: Long) {
        endTimeValue = if (value <= startTimeValue) {
            longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
            System.currentTimeMillis()
        } else if (value > System.currentTimeMillis()) {
            longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
            System.currentTimeMillis()
        } else {
            value
        }

        findViewById<TextView?>(R.id.endTimeText)?.let {
            it.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(endTimeValue)
        }
    }


    private val myViewModel: MyViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }

    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this@FriendTrackActivity).also {
            it.setTitleText("请稍后...")
        }
    }

    /**
     * Assigned in onCreate before initListener attaches the click handlers that reach it through
     * chooseDate.
     */
    private lateinit var datePickerDialog: DatePickerFragment

    /**
     * One Calendar reused by every pick; each pick overwrites its date and time fields before the
     * value is read.
     */
    private val cal: Calendar by lazy { Calendar.getInstance() }

    /**
     * The same dialog object is shown for every empty result, and its confirm action only closes
     * it.
     */
    private val notTrackDialog: MyDialog by lazy {
        MyDialog(this@FriendTrackActivity).also {
            it.setTitle("当前时间段没有运动轨迹")
            it.setContextText("请查看其他时间段，或排查如下原因：\n1、没有在后台运行APP\n2、没有开启定位权限\n3、没有联网")
            it.setConfirmAction { notTrackDialog.dismiss() }
            it.setCancelText("知道了")
            it.setConfirmText("去邀请")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The map view needs the saved state first; the remaining lifecycle callbacks are
        // forwarded further down.
        findViewById<WZMap>(R.id.wzMap).onCreate(savedInstanceState)
        // The time range and the first query wait until the map is ready, so drawTrack never runs
        // against an unready map.
        findViewById<WZMap>(R.id.wzMap).setMapReadyListener {
            // A missing extra or a missing intent both give -1, which fails the range checks below
            // and selects the 24-hour default.
            val startTime = intent?.getLongExtra(START_TIME_KEY, -1) ?: -1L
            val endTime = intent?.getLongExtra(END_TIME_KEY, -1) ?: -1L

            // Use the passed time range when it is valid, otherwise the last 24 hours
            if (endTime in 1L..<System.currentTimeMillis() &&
                startTime in 1L..<endTime &&
                startTime > endTimeValue - TimeUnit.HOURS.toMillis(1)
            ) {

                // The end is set before the start because setStartTimeValue clamps against
                // endTimeValue; at this point startTimeValue is still 0, so the end check passes
                // unless the end lies in the future.
                setEndTimeValue(endTime)
                setStartTimeValue(startTime)

            } else {
                // The default start lies 24 hours before the end, which already satisfies the
                // one-hour gap, so it is kept unchanged.
                setEndTimeValue(System.currentTimeMillis())
                setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
            }
            upDataTrack()
        }

        datePickerDialog = DatePickerFragment()
        findViewById<ActionBar>(R.id.myActionBar).setTitle(friend?.remark ?: "")
        findViewById<TextView>(R.id.lastAddress).text = friend?.address?.let {
            "最后位置:$it"
        }

        initListener()
    }

    private fun initListener() {

        findViewById<TextView>(R.id.startTimeText).setOnClickListener {
            try {
                chooseDate {
                    setStartTimeValue(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<TextView>(R.id.endTimeText).setOnClickListener {
            try {
                chooseDate {
                    setEndTimeValue(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<LinearLayoutCompat>(R.id.getTrackBtn).setOnClickListener {
            upDataTrack()
        }
    }

    private fun upDataTrack() {
        // A missing user id stops the query before any input is disabled or the loading dialog
        // appears.
        val userId = UserInfo2.userInfo?.user_id
        if (userId == null) {
            toast("未登录，请先登录。")
            return
        }
        // Both pickers stay disabled while the request is in flight; each callback below enables
        // them again.
        arrayOf<LinearLayout>(findViewById(R.id.startTime), findViewById(R.id.endTime)).forEach {
            it.isEnabled = false
        }
        loadingDialog.show()
        loadingDialog.setCancelable(false)


        friend?.let {

            friendTrackViewModel.requestSeeFriends(
                userId,
                it.friendId,
                startTimeValue,
                endTimeValue,
                {

                    // Success path: dismiss the loader and re-enable the pickers before drawing,
                    // so the UI recovers whatever the result is.
                    loadingDialog.dismiss()
                    arrayOf<LinearLayout>(findViewById(R.id.startTime), findViewById(R.id.endTime)).forEach {
                        it.isEnabled = true
                    }
                    // Drop points without coordinates
                    val result = it.filterNot { v ->
                        (v.latitude.toDoubleOrNull() ?: 0.0) == 0.0 &&
                                (v.longitude.toDoubleOrNull() ?: 0.0) == 0.0
                    }
                    // A line needs at least two points; fewer clear the old track and show the
                    // no-track dialog, and a single point only moves the camera.
                    drawTrack(if (result.size > 1) result else emptyList())
                    // A single remaining point still reaches moveMapFocus, so the camera centres
                    // on it even though drawTrack was given an empty list.
                    if (result.isEmpty()) {
                        toast("没有运动轨迹")
                    } else {
                        moveMapFocus(
                            result.map { v -> LatLng(v.latitude.toDouble(), v.longitude.toDouble()) }
                        )
                    }
                },
                {
                    // Failure path: the error text from the view model is shown as a toast, and
                    // the inputs are restored.
                    loadingDialog.dismiss()
                    toast(it)
                    arrayOf<LinearLayout>(findViewById(R.id.startTime), findViewById(R.id.endTime)).forEach {
                        it.isEnabled = true
                    }
                }
            )
        }
    }

    /**
     * Centres the camera on the middle of the points' bounding box; the longitude midpoint goes
     * first and the latitude midpoint second. Points (30, 120) and (32, 122) give the centre 121,
     * 31. The list must not be empty, because minOf throws on an empty list.
     */
    private fun moveMapFocus(latLngs: List<LatLng>) {

        val left = latLngs.minOf { it.lat }
        val right = latLngs.maxOf { it.lat }

        val bottom = latLngs.minOf { it.lon }
        val up = latLngs.maxOf { it.lon }

        findViewById<WZMap>(R.id.wzMap).kAnimateCamera((bottom + up) / 2, (left + right) / 2)
    }

    /**
     * A date pick is followed by a time pick. The composed epoch milliseconds go to timeCall,
     * which the clicked label passes to its setter.
     */
    private fun chooseDate(timeCall: (Long) -> Unit) {
        BaseConstant.mainHandler.post {
            if (!datePickerDialog.isAdded)
                datePickerDialog.show(supportFragmentManager, null)
        }
        // Each chooseDate call replaces the listeners on the shared fragments, so only the most
        // recent caller receives the result. The isAdded checks keep repeated posts from showing a
        // fragment twice.
        datePickerDialog.setOnDateSetListener { year, month, day ->

            BaseConstant.mainHandler.post {
                if (!timePickerDialog.isAdded)
                    timePickerDialog.show(supportFragmentManager, null)
            }

            // Seconds are fixed to 0, while year, month and day come from the enclosing date
            // callback.
            timePickerDialog.onTimeSetListener = { hour, minute ->
                timeCall(
                    cal.run {
                        set(year, month, day, hour, minute, 0)
                        timeInMillis
                    }
                )
            }

        }
    }


    /**
     * Holds the start and end markers of the current drawing, so the next drawTrack can remove
     * them.
     */
    private val markers = ArrayList<Marker>()

    private fun drawTrack(list: List<PathBean>) {
        // Old markers and lines are removed first, so a new query does not stack them.
        markers.forEach {
            it.remove()
        }
        markers.clear()
        // Clears the previous polyline along with the markers before anything new is drawn.
        findViewById<WZMap>(R.id.wzMap).removeLayer()
        if (list.isEmpty()) {
            notTrackDialog.show()
            return
        }
        // Shadows the parameter with coordinates; the first and last entries become the start and
        // end markers.
        val list = list.map { LatLng(it.latitude.toDouble(), it.longitude.toDouble()) }
        SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).let {
            markers.add(
                findViewById<WZMap>(R.id.wzMap).addMarker(
                    MarkerOptions()
                        .title("起点")
                        .position(list.first())
                        .snippet(it.format(startTimeValue))
                        .icon(
                            BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.ic_location_start
                            )
                        )
                ).also {
                    // The start marker opens its info window at once, showing the formatted start
                    // time; the end marker stays closed until it is tapped.
                    it.showInfoWindow()
                }
            )

            markers.add(
                findViewById<WZMap>(R.id.wzMap).addMarker(
                    MarkerOptions()
                        .title("终点")
                        .position(list.last())
                        .snippet(it.format(endTimeValue))
                        .icon(
                            BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.ic_location_end
                            )
                        )
                )
            )

            // A tap toggles that marker's info window, and returning true consumes the tap.
            findViewById<WZMap>(R.id.wzMap).setOnMarkerClickListener {
                if (it?.isInfoWindowShown == true) {
                    it.hideInfoWindow()
                } else {
                    it?.showInfoWindow()
                }
                true
            }
        }

        // The line is drawn only on API 23 and above; older devices get the two markers without a
        // connecting line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<WZMap>(R.id.wzMap).addPolyline(
                PolylineOptions()
                    .addAll(list)
                    .color(0xAAFF0000.toInt())
                    .width(4f)
            )
        }

    }


    /**
     * Each lifecycle callback is passed to the map view after the activity's own handling.
     */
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
