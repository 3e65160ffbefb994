/*
 * Shows a map with markers for the user and friends, plus either a swipeable pager of friend cards
 * or a single panel about the user. Two observers drive it: the friend list from
 * HomeViewModel.userDataModel and device fixes from LocationUpdateService. Each one calls
 * drawFriendsLocation once the map has reported ready, or parks that call in mapReadyOkAction
 * until it does. The companion object stores the latest fix as JSON, with a timestamp, through
 * SPUtil, and the my-location button reads it back to re-centre the camera. The fragment's
 * lifecycle callbacks are passed on to the WZMap view.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.wayz.location.WzLocation
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.adapter.LocationPagerAdapter2
import com.renlalio.location.bean.MyLocation
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.view.MosaicTextView
import kotlin.math.abs

class LocationFragment : Fragment(R.layout.fragment_location_new) {

    private val homeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }

    /**
     * Starts empty and is filled through setData each time the friend observer fires.
     */
    private val locationPagerAdapter2 = LocationPagerAdapter2(emptyList())

    private var currentLocationValue: WzLocation? = null

    /**
     * Lets the camera jump to the device position only on the first fix; later fixes update the
     * text but leave the camera where the user put it.
     */
    private var isFirstLocation = true

    private val friendsList = ArrayList<UserBean>()

    /**
     * Makes the first call to drawFriendsLocation draw, whatever the checksum is.
     */
    private var isFirst = true

    /**
     * Checksum of the last friend list drawn; drawFriendsLocation compares it to skip redraws when
     * nothing has changed.
     */
    private var oldFriendsCode = -1

    /**
     * isReady flips once the map is ready. mapReadyOkAction holds only the most recent deferred
     * draw, because each assignment replaces the last one. That is enough because
     * drawFriendsLocation reads the current data when it runs.
     */
    private var isReady = false
    private var mapReadyOkAction: (() -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The map view must receive onCreate with the saved state before it is used, just as it
        // receives the other lifecycle calls below.
        view.findViewById<WZMap>(R.id.wzMap)?.onCreate(savedInstanceState)
        view.findViewById<WZMap>(R.id.wzMap)?.setMapReadyListener{
            isReady = true
            mapReadyOkAction?.invoke()
        }

        view.findViewById<ViewPager2>(R.id.locationViewPager2).adapter = locationPagerAdapter2

        // 左右两边预加载项的个数
        view.findViewById<ViewPager2>(R.id.locationViewPager2).offscreenPageLimit = 3
        // Scales by distance from the centre. For example, position 0.5 gives 1 - 0.05 = 0.95, and
        // any page one full width or more away stays at 0.9.
        view.findViewById<ViewPager2>(R.id.locationViewPager2).setPageTransformer { page, position ->
            val absPosition = abs(position)


            if (absPosition < 1) {
                val scale = 1 - (absPosition * 0.1f)
                page.scaleX = scale
                page.scaleY = scale
            } else {
                page.scaleX = 0.9f
                page.scaleY = 0.9f
            }
        }

        initListener()

        // The sthInfo text is visible only for these two values of BaseConstant.channel.
        if (BaseConstant.channel == "_huawei" || BaseConstant.channel == "_xiaomi") {
            view.findViewById<TextView>(R.id.sthInfo).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.sthInfo).visibility = View.GONE
        }
    }

    private val markers = ArrayList<Marker>()

    private fun initListener() {

        // 观察好友数据的变化 ====================================================================================
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) {
            locationPagerAdapter2.setData(it)
            friendsList.clear()
            friendsList.addAll(it)

            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = {
                    drawFriendsLocation()
                }
            }

            // More than one entry (for example self plus one friend) shows the pager; zero or one
            // entry shows only the self panel.
            if (it.size > 1) {
                // 好友模式

                requireView().findViewById<LinearLayoutCompat>(R.id.mySelfInfo).visibility = View.GONE
                requireView().findViewById<ViewPager2>(R.id.locationViewPager2).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayoutCompat>(R.id.mySelfInfo).visibility = View.VISIBLE
                requireView().findViewById<ViewPager2>(R.id.locationViewPager2).visibility = View.GONE
            }

            // The self panel is refreshed on every emission, even while it is hidden.
            val myself = HomeViewModel.myselfUserBean
            requireView().findViewById<TextView>(R.id.myselfLabel).text = myself.user_mobile
            requireView().findViewById<TextView>(R.id.lastDate).text = myself.create_time
            requireView().findViewById<MosaicTextView>(R.id.currentLocation).text = myself.address
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.myTrack).setOnClickListener {
            requireActivity().toSeeFriendTrack(HomeViewModel.myselfUserBean)
        }

        // 观察本地位置 =====================================================================================================
        LocationUpdateService.observe(viewLifecycleOwner) {

            currentLocationValue = it


            // 更新本地SP缓存的最后得到的位置 =======================================================================================
            updateLastLocation(it)

            // Rebinds only position 0 of the pager.
            locationPagerAdapter2.notifyItemChanged(0)

            requireView().findViewById<MosaicTextView>(R.id.currentLocation).text = it.address

            // 移动摄像机到自己的位置
            if (isFirstLocation) {
                // Moves the camera instantly with no animation; the null-safe calls make this a
                // no-op if the map view is absent.
                requireView().findViewById<WZMap>(R.id.wzMap)?.getMapboxMap()?.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(it.latitude, it.longitude)
                    )
                )

                isFirstLocation = false
            }

            // Redraws because a location update may coincide with new friend data; unchanged data
            // is skipped by the checksum in drawFriendsLocation.
            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = {
                    drawFriendsLocation()
                }
            }
        }

        // 地图上，自己的位置
        requireView().findViewById<ImageView>(R.id.myLocation).setOnClickListener {

            // Only coarse permission is checked, but both coarse and fine are requested. 921 is
            // also the request code used for the settings screen below.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                activity?.requestPermission(
                        arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ),
                        "在地图上标记您的位置需要定位权限，当前无定位权限，无法在地图上标记您的位置，是否允许应用申请定位权限？",
                        921
                )
            } else {

                it.isSelected = true
                // Prefers the cached position over waiting for a live fix. With no cache it checks
                // whether GPS is on: if it is off, a dialog offers the location settings; if it is
                // on, a toast asks the user to wait.
                val lastLocation = getLastLocation()
                if (lastLocation != null) {
                    requireView().findViewById<WZMap>(R.id.wzMap)?.getMapboxMap()?.moveCamera(
                        CameraUpdateFactory.newLatLng(
                            LatLng(lastLocation.latitude, lastLocation.longitude)
                        )
                    )

                } else {
                    val locationManager =
                        requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        AlertDialog.Builder(requireContext())
                            .setTitle("提示")
                            .setMessage("定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?")
                            .setPositiveButton("允许") { _, _ ->
                                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                requireActivity().startActivityForResult(intent, 921)
                            }
                            .setNegativeButton("不允许") { _, _ ->

                            }
                            .show()
                    } else {
                        toast("位置正在获取中，请稍后")
                    }
                }
            }
        }

        // 如果没有定位权限，设置这个视图
        locationPagerAdapter2.notPermissionAction = {
                notPermissionSwitcher, view ->

            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                view.setOnClickListener {
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        activity?.requestPermission(
                                arrayOf(
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                ),
                                "查看当前位置需要使用到定位权限，当前应用没有定位权限，是否允许应用申请定位权限？",
                                921
                        )
                    }
                }
            }

            if ((notPermissionSwitcher.currentView == view).xor(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                notPermissionSwitcher.showNext()
            }
        }

        locationPagerAdapter2.toSeeAction = {
            requireActivity().toSeeFriendTrack(it)
        }
        locationPagerAdapter2.addFriendsAction = {
            // 添加好友
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // 左右移动
        locationPagerAdapter2.preAction = {
            if (requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem > 0) {
                requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem = requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem - 1
            }
        }
        locationPagerAdapter2.nextAction = {
            if (requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem < locationPagerAdapter2.itemCount - 1) {
                requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem = requireView().findViewById<ViewPager2>(R.id.locationViewPager2).currentItem + 1
            }
        }

        // 添加好友
        requireView().findViewById<LinearLayout>(R.id.addFriendBtn).setOnClickListener {
            startActivity(Intent(
                requireContext(),
                AddFriendsActivity::class.java
            ))
        }

        requireView().findViewById<ImageView>(R.id.zoomUp).setOnClickListener {
            zoom(true)
        }

        requireView().findViewById<ImageView>(R.id.zoomDown).setOnClickListener {
            zoom(false)
        }
    }

    /**
     * Steps the map zoom one level in or out through WZMap.
     */
    private fun zoom(isUp: Boolean) {
        if (isUp) {
            requireView().findViewById<WZMap>(R.id.wzMap)?.zoomIn()
        } else {
            requireView().findViewById<WZMap>(R.id.wzMap)?.zoomOut()
        }
    }

    fun drawFriendsLocation() {
        // Sums the hashCodes of every friend's place_str, counting null as 0; an empty or missing
        // list gives 0. Int overflow just wraps, which is harmless for comparison. Different lists
        // can still produce equal sums, and those would not be redrawn.
        val checkCode = HomeViewModel.userDataModel.value?.sumBy { it.place_str?.hashCode() ?: 0 } ?: 0

        if (oldFriendsCode == checkCode && isFirst.not()) {
            return
        }

        oldFriendsCode = checkCode
        isFirst = false

        // Takes each existing marker off the map, then empties the list so it tracks only the
        // markers added below.
        markers.onEach { it.remove() }.clear()

        val newList = HomeViewModel.userDataModel.value ?: emptyList()

        val defaultBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_current_location)

        val paint = Paint()
        paint.color = Color.parseColor("#FF101010")
        paint.textSize = dp2Px(15f)
        paint.textAlign = Paint.Align.CENTER

        newList.forEach {
            // Each friend gets its own mutable ARGB_8888 copy, because Canvas needs a mutable
            // bitmap and a decoded resource is immutable.
            val bitmap = defaultBitmap.copy(Bitmap.Config.ARGB_8888, true)
            // 画文字
            val canvas = Canvas(bitmap)
            // drawText uses y as the baseline, so the label sits just above the icon's vertical
            // centre.
            val textY = bitmap.height / 2f

            // Compares with ==, i.e. equals, against HomeViewModel.myselfUserBean.
            val name = if (it == HomeViewModel.myselfUserBean) {
                "我"
            } else {
                // 备注开头最多取 3 位数字，否则只取首字符
                it.remark.let {
                    // Always keeps the first character. Digits are added only while every
                    // character so far is a digit, up to three. "123abc" gives "123", "98765"
                    // gives "987", "12a3" stops at 'a' and gives "12", and "Tom" gives "T".
                    var index = 0
                    val sb = StringBuilder()

                    var charAt = it[index]
                    sb.append(charAt)

                    while (sb.length < 3 && charAt in '0'..'9' && index + 1 < it.length) {
                        index++

                        charAt = it[index]
                        if (charAt in '0'..'9') {
                            sb.append(charAt)
                        }
                    }

                    sb.toString()
                }
            }

            canvas.drawText(name, bitmap.width / 2f, textY, paint)

            val builder = MarkerOptions()
                    .title(it.remark)
                    .position(com.wz.location.map.model.LatLng(it.latitude.toDouble(), it.longitude.toDouble()))
                    .icon(bitmap)

            val newMarker = requireView().findViewById<WZMap>(R.id.wzMap)?.addMarker(builder)
            // Every marker opens its info window as soon as it is added.
            newMarker?.showInfoWindow()

            newMarker?.let {
                markers.add(it)
            }
        }

        // Set again on each redraw, replacing the previous listener. It toggles the clicked
        // marker's info window, and returning true marks the click as handled.
        requireView().findViewById<WZMap>(R.id.wzMap)?.setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            true
        }
    }

    override fun onStart() {
        super.onStart()

        // onStart, onResume, onPause, onStop and onLowMemory are each passed to the map view so it
        // follows the fragment lifecycle.
        requireView().findViewById<WZMap>(R.id.wzMap)?.onStart()
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<WZMap>(R.id.wzMap)?.onResume()
    }

    override fun onPause() {
        super.onPause()

        requireView().findViewById<WZMap>(R.id.wzMap)?.onPause()
    }

    override fun onStop() {
        super.onStop()

        requireView().findViewById<WZMap>(R.id.wzMap)?.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()

        requireView().findViewById<WZMap>(R.id.wzMap)?.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // 视图在 onDestroyView 之后才为空，所以在这里销毁地图
        view?.findViewById<WZMap>(R.id.wzMap)?.onDestroy()
    }

    companion object {
        /**
         * SPUtil keys for the cached position JSON and the time it was saved.
         */
        private const val LAST_LOCATION_KEY = "last_location_k"
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"

        /**
         * One Gson instance is shared by all companion calls and created on first use.
         */
        private val gson by lazy { Gson() }

        /**
         * Stores only latitude, longitude and address as a MyLocation, and stamps the save time in
         * milliseconds under a separate key.
         */
        fun updateLastLocation(wzLocation: WzLocation) {
            iLog(wzLocation.address, "更新地址")
            val address = wzLocation.address
            val location = MyLocation(wzLocation.latitude, wzLocation.longitude, address)
            SPUtil.getInstance().putString(LAST_LOCATION_KEY, gson.toJson(location))
            SPUtil.getInstance().putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }

        /**
         * Any exception from reading or parsing is logged and returned as null; the my-location
         * button then treats it as having no cached position.
         */
        fun getLastLocation(): MyLocation? {
            return try {
                gson.fromJson(SPUtil.getInstance().getString(LAST_LOCATION_KEY), MyLocation::class.java)
            } catch (ex : Exception) {
                eLog("最后位置获取不到", "本地缓存")
                null
            }
        }

        /**
         * Falls back to the current time when no timestamp is stored, so a caller sees a fresh
         * time rather than zero.
         */
        fun getLastLocationTime(): Long {
            return SPUtil.getInstance().getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }
    }
}
