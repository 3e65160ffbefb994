// Stand-in for paying through the WeChat/Alipay SDKs, which are not here: payByWxOrAli2 creates the order on the
// server and asks its status at once. Billing is not rebuilt, so the order stays unpaid and the payment fails.
package com.renlalio.location.media

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.dataList
import com.renlalio.baselibrary.network.postForResult
import com.renlalio.location.activity.OpenMemberActivity

/**
 * Keeps one request per kind; a new call of the same kind cancels the earlier one, and onCleared
 * cancels both.
 */
class OpenMemberViewModel : ViewModel() {
    private var vipList: StringRequest? = null
    /**
     * Points first at the create-order request and then at the status query started from its
     * success, so cancel reaches whichever step is running.
     */
    private var pay: StringRequest? = null

    enum class WeChatType {
        not,
        lakala
    }

    companion object {
        /**
         * Shared by all instances; it holds no value until getWePaySwitch succeeds, and a failure
         * leaves it unchanged.
         */
        val weChatPayType: MutableLiveData<WeChatType> = MutableLiveData()

        /**
         * 微信支付方式（服务器开关）
         */
        fun getWePaySwitch() {
            // Reads only wechatpay; optString gives "" for a missing key, so anything but lakala,
            // absence included, maps to not.
            postForResult(
                address = "http://api.server.example/location/charge/switches",
                body = mapOf("user_id" to (UserInfo2.userInfo?.user_id ?: 0)),
                tag = "微信支付开关",
                successAction = {
                    weChatPayType.value =
                        if (it.getJSONObject("data").optString("wechatpay") == "lakala") WeChatType.lakala else WeChatType.not
                },
                failAction = { }
            )
        }
    }

    /**
     * 会员套餐
     */
    fun getList(success: (List<OpenMemberActivity.VipList>) -> Unit, fail: (String) -> Unit) {
        vipList?.cancel()
        // Each data element becomes a VipList through Gson; an empty array gives an empty list.
        vipList = postForResult(
            address = "http://api.server.example/location/charge/vipList",
            body = mapOf("user_id" to (UserInfo2.userInfo?.user_id ?: 0)),
            tag = "获取会员套餐",
            successAction = { success(it.dataList(OpenMemberActivity.VipList::class.java)) },
            failAction = fail
        )
    }

    /**
     * user_id falls back to 0 when logged out; the price is the plan's now_price and pay_type is
     * the type's text.
     */
    fun getPayBean(
        activity: Activity,
        vipList: OpenMemberActivity.VipList,
        payType: OpenMemberActivity.PayType
    ): PayBean2 = PayBean2(UserInfo2.userInfo?.user_id ?: 0, vipList.id, vipList.now_price, payType.type)

    fun payByWxOrAli2(
        payBean: PayBean2,
        payType: OpenMemberActivity.PayType,
        activity: Activity,
        success: () -> Unit,
        fail: (String) -> Unit
    ) {
        pay?.cancel()
        // The status is queried once with the returned order_no; unless it already reads paid,
        // fail gets the unfinished message.
        pay = postForResult(
            address = "http://pay-api.example/usercenter/payment/createOrder",
            body = payBean.toMap(),
            tag = "创建订单",
            successAction = { order ->
                pay = postForResult(
                    address = "http://pay-api.example/usercenter/payment/orderStatus",
                    body = mapOf("order_no" to order.getJSONObject("data").getString("order_no")),
                    tag = "查询订单",
                    successAction = {
                        if (it.getJSONObject("data").getString("pay_status") == "paid") {
                            // Calls visitorLogin before success, as tryTrial does after a trial.
                            UserInfo2.visitorLogin()
                            success()
                        } else {
                            // wx gets its own message; every other pay type gets the second.
                            fail(if (payType == OpenMemberActivity.PayType.wx) "微信支付未完成" else "支付宝支付未完成")
                        }
                    },
                    failAction = fail
                )
            },
            failAction = fail
        )
    }

    override fun onCleared() {
        super.onCleared()
        vipList?.cancel()
        pay?.cancel()
    }
}
