/*
 * This screen creates or edits a geofence ("rail") around a chosen address for one friend. The
 * friend and any existing rail arrive as Gson JSON extras, and a rail extra switches the screen
 * into edit mode. On creation it immediately opens ChoiceAddressActivity, whose result fills the
 * address and coordinates; any other result closes this screen. The submit button checks the
 * logged-in user, the friend and the coordinates, rounds the distance, then calls the add or
 * modify request on RailAddressViewModel and finishes with RESULT_OK on success.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.bean.RailAddressBean
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.RailAddressViewModel

class AddAddressActivity : AppCompatActivity(R.layout.activity_add_address) {
    
    companion object {
    
        /**
         * onActivityResult matches this code to recognise the address picker's reply.
         */
        private const val CHOICE_ADDRESS_CODE = 901
        
        private const val USER_INFO_KEY = "user_info_k"
        private const val RAIL_ADDRESS_KEY = "rail_address_k"
    
        /**
         * Without a rail extra, railAddressBean stays null and the submit button creates a new
         * rail.
         */
        fun getIntent(
            context: Context,
            userBean: UserBean
        ): Intent =
            Intent(context, AddAddressActivity::class.java).apply {
                putExtra(USER_INFO_KEY, Gson().toJson(userBean))
            }
    
        /**
         * Passing a rail makes railAddressBean non-null, which relabels the button and pre-fills
         * the address and coordinates.
         */
        fun getIntent(
            context: Context,
            userBean: UserBean,
            railAddressBean: RailAddressBean
        ): Intent =
            Intent(context, AddAddressActivity::class.java).apply {
                putExtra(USER_INFO_KEY, Gson().toJson(userBean))
                putExtra(RAIL_ADDRESS_KEY, Gson().toJson(railAddressBean))
            }
        
    }
    
    // 好友信息
    private val userBean by lazy {
        // A missing extra or malformed JSON gives null instead of throwing; a null friend later
        // stops the submit with a toast.
        intent?.let { intent ->
            intent.getStringExtra(USER_INFO_KEY)?.let {
                try {
                    Gson().fromJson(it, UserBean::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
    
    // 修该围栏信息，不为空则表示修改
    private val railAddressBean by lazy {
        intent?.let { intent ->
            intent.getStringExtra(RAIL_ADDRESS_KEY)?.let {
                try {
                    Gson().fromJson(it, RailAddressBean::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
    
    // 围栏
    private val railAddressViewModel by lazy {
        // The ViewModel is scoped to this activity, so the add and modify requests share one
        // instance.
        ViewModelProvider(this).get(RailAddressViewModel::class.java)
    }
    // 要获取围栏内人手机号
    private var friendsPhoneNumber: List<String>? = null
    
    // 中心点经度
    private var longitude: String? = null
    // 中心点纬度
    private var latitude: String? = null
    // 地址
    private var address: String? = null
    // 半径距离
    private var distance: Int = 100
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Every update of the friend list recomputes the phone numbers of everyone except the
        // user. The copy keeps the removal from changing the observed list.
        HomeViewModel.userDataModel.observe(this) { friends ->
            // 申请围栏的时候去掉自己
            val userBeans = ArrayList(friends)
            // remove relies on UserBean equality and drops only the first matching entry.
            userBeans.remove(HomeViewModel.myselfUserBean)
            friendsPhoneNumber = userBeans.map { it.user_mobile }
        }
        
        // Listeners must be registered before the performClick below, or the click would open
        // nothing.
        initListener()
    
        // 如果是修改围栏信息则为围栏赋值
        railAddressBean?.let { address ->
            findViewById<TextView>(R.id.addAddress).text = "修改"
            findViewById<TextView>(R.id.addressContent).text = address.place_str
            // Pre-filled coordinates let an edit be saved without picking a new place, but the
            // picker still opens right after.
            longitude = address.longitude
            latitude = address.latitude
            this.address = address.place_str
        }
    
        // 打开选择地址
        findViewById<LinearLayout>(R.id.choseAddress).performClick()
        
    }
    
    /**
     * 初始化监听事件
     */
    private fun initListener() {
        // 选择地址
        findViewById<LinearLayout>(R.id.choseAddress)
            .setOnClickListener {
                // The reply arrives in onActivityResult; leaving the picker without a result
                // finishes this activity as well.
                startActivityForResult(Intent(this, ChoiceAddressActivity::class.java), CHOICE_ADDRESS_CODE)
            }
        
        // 添加围栏
        findViewById<TextView>(R.id.addAddress)
            .setOnClickListener {
                // Both sender values come from the logged-in user; if either is null, the submit
                // stops before any request is made.
                val senderId = UserInfo2.userInfo?.user_id
                val senderPhone = UserInfo2.userInfo?.user_mobile
    
                if (senderId == null || senderPhone == null) {
                    toast(this, "用户未登录")
                    return@setOnClickListener
                }
    
                // The receiver comes from the friend extra; a failed parse leaves both values
                // null.
                val receiveId = userBean?.user_id
                val receivePhone = userBean?.user_mobile
                if (receiveId == null || receivePhone == null) {
                    toast(this, "未获得好友id")
                    return@setOnClickListener
                }
    
                // The address is read from the displayed label, which either the picker result or
                // the edit pre-fill has set.
                val address = findViewById<TextView>(R.id.addressContent)
                    .text.toString()
    
                val note = findViewById<TextView>(R.id.addressContent)
                    .text.toString()
    
                // Coordinates are only set by the picker result or the edit pre-fill; if either is
                // missing, the submit stops.
                val longitude = longitude ?: run {
                    toast(this, "请选择地址")
                    return@setOnClickListener
                }
                val latitude = latitude ?: run {
                    toast(this, "请选择地址")
                    return@setOnClickListener
                }
    
                // Reading the field again here applies a distance typed after the address was
                // picked. An unparsable entry keeps the last stored distance, which starts at 100.
                findViewById<EditText>(R.id.distanceText).text.toString().toIntOrNull()?.let { setDistance(it) }

                // Edit mode reuses the existing rail id and sends no phone numbers; both branches
                // share the same success and error callbacks.
                if (railAddressBean == null) { // 添加
                    railAddressViewModel.requestAddRail(
                        senderId,
                        receiveId,
                        senderPhone,
                        receivePhone,
                        distance,
                        address,
                        longitude,
                        latitude,
                        note,
                        { setResult(RESULT_OK); finish() },
                        { toast(this, it) }
                    )
                } else { // 修改
                    // The !! cannot fail here, because the lazy value was just checked non-null
                    // and never changes.
                    railAddressViewModel.requestModifyRail(
                        railAddressBean!!.id,
                        senderId,
                        receiveId,
                        distance,
                        address,
                        longitude,
                        latitude,
                        note,
                        { setResult(RESULT_OK); finish() },
                        { toast(this, it) }
                    )
                }
            
            }
    }
    
    /**
     * Only a successful reply to CHOICE_ADDRESS_CODE is used; every other case finishes the
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == CHOICE_ADDRESS_CODE) {
            // All three values are taken from the picker's reply Intent and replace any pre-filled
            // edit values.
            address = ChoiceAddressActivity.getAddress(data)
            longitude = ChoiceAddressActivity.getLongitude(data)
            latitude = ChoiceAddressActivity.getLatitude(data)
            // An empty field or one that is not a whole number keeps the current distance.
            findViewById<EditText>(R.id.distanceText).text.toString().toIntOrNull()?.let { setDistance(it) }
            // The submit reads this label as the address, so it has to reflect the latest pick.
            findViewById<TextView>(R.id.addressContent).text = address
        } else {
            finish()
        }
    }
    
    // 距离按100取整，不足100时取100
    private fun setDistance(value: Int) {
        // Integer division rounds toward zero to a multiple of 100, so 250 becomes 200, and 99
        // becomes 0, which falls back to 100. Negative input such as -150 gives -100, which also
        // falls back to 100.
        distance = value / 100 * 100
        if (distance <= 0) distance = 100
    }
    
}
