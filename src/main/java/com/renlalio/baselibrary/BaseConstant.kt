/*
 * Holds app-wide shared objects and constants: an OkHttp client, a company name and support email
 * chosen by channel, a main-thread handler, a volley instance, display metrics and event-tracking
 * keys. Lazy members are built once, on first access. context and displayMetrics are read eagerly
 * when the object is first touched, so BaseConstant must not be used before
 * BaseApplication.onCreate has assigned its context. That read would throw, and the object would
 * then fail to initialize.
 */
package com.renlalio.baselibrary

import okhttp3.OkHttpClient

object BaseConstant {

    /**
     * One client is shared so its connection pool and dispatcher threads are reused by every
     * caller instead of being created per request.
     */
    val okHttpClient by lazy {
        OkHttpClient()
    }

    /**
     * This is evaluated once per process, so channelName is called at most one time.
     */
    val channel by lazy {
        channelName()
    }

    val companyName: String by lazy {
        // This is an exact string comparison: only "_huawei" picks the first name, and every other
        // channel value, including an empty one, gets the second.
        if (channel == "_huawei") "示例甲公司"
        else "示例乙公司"
    }
    val email by lazy {
        // The same channel test as companyName, so the name and the email always come from the
        // same branch.
        if (channel == "_huawei") "support-a@mail.example"
        else "support-b@mail.example"
    }

    /**
     * 主线程 handler
     */
    val mainHandler by lazy {
        mainHandlerInit()
    }
    /**
     * This reads the lateinit companion property during object initialization; this is the line
     * that fixes the ordering rule described above.
     */
    val context = BaseApplication.context


    /**
     * The metrics are taken from the application's resources once, when the object initializes.
     */
    val displayMetrics = context.resources.displayMetrics

    val volley by lazy {
        volleyInit()
    }

    /**
     * APP版本
     */
    val versionName: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    const val user_type = 27

    /**
     * 事件埋点常量
     * CS(customer service):客服
     */
    //登录 start
    const val s10000_goto_login = "10000_goto_login"
    /**
     * Each value repeats its constant name without the leading s, so renaming one without the
     * other makes the name and the value disagree.
     */
    const val s10001_quick_loginview_alert = "10001_quick_loginview_alert"
    const val s10002_quick_login_success = "10002_quick_login_success"
    const val s10003_sms_loginview_click = "10003_sms_loginview_click"
    const val s10004_sms_loginview_click = "10004_sms_loginview_click"
    const val s10005_get_sms_code_click = "10005_get_sms_code_click"
    const val s10006_get_sms_code_success = "10006_get_sms_code_success"
    const val s10007_get_sms_code_failed = "10007_get_sms_code_failed"
    const val s10008_sms_login_click = "10008_sms_login_click"
    const val s10009_sms_login_success = "10009_sms_login_success"
    const val s10010_sms_login_failed = "10010_sms_login_failed"
    const val s10011_sms_quick_login_click = "10011_sms_quick_login_click"
    //登录end

    //亲友 start
    const val s20001_addfriends = "20001_addfriends"
    const val s20002_friend_phonenum_click = "20002_friend_phonenum_click"
    const val s20003_friend_track = "20003_friend_track"
    const val s20004_manage_click = "20004_manage_click"
    const val s20005_track = "20005_track"
    const val s20006_delete_friend = "20006_delete_friend"
    const val s20007_edit_remarks = "20007_edit_remarks"
    const val s20008_delete_blacklist = "20008_delete_blacklist"
    const val s20009_add_blacklist = "20009_add_blacklist"
    //亲友 end

    //位置 start
    const val s21001_location_addlocation = "21001_location_addlocation"
    const val s21002_importaddressbook = "21002_importaddressbook"
    //位置 end

    //会员 start
    const val s30001_click_12months = "30001_click_12months"
    const val s30002_click_6months = "30002_click_6months"
    const val s30003_click_1months = "30003_click_1months"
    const val s30004_click_permanent = "30004_click_permanent"
    const val s30005_wechatpay_click = "30005_wechatpay_click"
    const val s30006_alipay_click = "30006_alipay_click"
    const val s30007_paysuccess = "30007_paysuccess"
    const val s30008_paycancel = "30008_paycancel"
    const val s30009_payerror = "30009_payerror"
    const val s30010_callback = "30010_callback"
    const val s30011_callback_exit = "30011_callback_exit"
    const val s30012_callback_opening = "30012_callback_opening"
    //会员 end

    //地图界面 start
    const val s40001_map_track = "40001_map_track"
    const val s40002_map_addfriend = "40002_map_addfriend"
    //地图界面 end

    //sos求助 start
    const val s50001_urgent_button_click = "50001_urgent_button_click"
    const val s50002_urgent_add = "50002_urgent_add"
    const val s50003_address = "50003_address"
    const val s50004_help = "50004_help"
    //sos求助 end

    //个人信息 start
    const val s60001_my_head_login = "60001_my_head_login"
    const val s60002_my_open_vip = "60002_my_open_vip"
    const val s60003_my_exit = "60003_my_exit"
    const val s60004_my_share = "60004_my_share"
    const val s60005_my_qa = "60005_my_qa"
    const val s60006_my_customer_service = "60006_my_customer_service"
    const val s60007_my_permission_setting = "60007_my_permission_setting"
    const val s60008_my_privacy_policy = "60008_my_privacy_policy"
    const val s60009_my_log_off = "60009_my_log_off"
    //个人信息 end
    const val s99999_activation = "99999_activation" //激活接口


}
