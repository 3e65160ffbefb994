/*
 * Lets the user confirm the last known location under an editable place name and hands both back
 * as the activity result. The companion getters read that result from the returned Intent, so
 * callers need not know the keys.
 */
package com.renlalio.location.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.fragment.LocationFragment

/**
 * 选择地址：以最后得到的位置为中心点，地点名称可修改；确认后把地址和经纬度交回调用者
 */
class ChoiceAddressActivity : AppCompatActivity(R.layout.activity_choice_address) {

    companion object {
        private const val ADDRESS_KEY = "address_k"
        private const val LONGITUDE_KEY = "longitude_k"
        private const val LATITUDE_KEY = "latitude_k"

        /**
         * A null data Intent or a missing extra gives null.
         */
        fun getAddress(data: Intent?): String? = data?.getStringExtra(ADDRESS_KEY)

        fun getLongitude(data: Intent?): String? = data?.getStringExtra(LONGITUDE_KEY)

        fun getLatitude(data: Intent?): String? = data?.getStringExtra(LATITUDE_KEY)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val placeName = findViewById<EditText>(R.id.placeName)
        // With no location yet, or no address, the field starts empty.
        placeName.setText(LocationFragment.getLastLocation()?.address)

        findViewById<TextView>(R.id.confirmPlace).setOnClickListener {
            // Read again at the tap, since a fix may have arrived after the screen opened.
            val location = LocationFragment.getLastLocation()
            if (location == null) {
                toast("位置正在获取中，请稍后")
                return@setOnClickListener
            }
            // Coordinates travel as Double.toString text, e.g. 116.4 becomes "116.4", so callers
            // parse them back; the name is whatever the user typed.
            setResult(RESULT_OK, Intent()
                .putExtra(ADDRESS_KEY, placeName.text.toString())
                .putExtra(LONGITUDE_KEY, location.longitude.toString())
                .putExtra(LATITUDE_KEY, location.latitude.toString()))
            finish()
        }
    }
}
