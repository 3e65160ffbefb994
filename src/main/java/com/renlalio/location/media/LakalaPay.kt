/*
 * Runs a payment through an external payment page, then polls until the caller confirms that
 * membership has changed. startWxPay posts the order, opens the returned counter URL in another
 * app and sets a flag. When the activity comes back to ON_START, the flag is consumed and a
 * coroutine polls askVipOk every 500 ms, calling paySuccessCall once it returns true. The object
 * registers itself as a lifecycle observer of the given activity, and ON_DESTROY cancels the
 * polling.
 */
package com.renlalio.location.media

import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonParser
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LakalaPay<T>(val activity: ComponentActivity, val oldVipInfo: T) :
    LifecycleObserver {
    init {
        activity.lifecycle.addObserver(this)
    }

    private var job: Job? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (isToWxPay) {
            isToWxPay = false
            // Cancelling first keeps at most one poll loop running when a second payment returns
            // to ON_START.
            job?.cancel()
            job = activity.lifecycleScope.launch {
                while (true) {
                    if (askVipOk?.invoke(oldVipInfo) == true) {
                        paySuccessCall?.invoke()
                        // cancel() only marks the coroutine as cancelled; the loop actually ends
                        // when the following delay throws on cancellation.
                        cancel()
                    }
                    delay(500)
                }
            }
        }
    }

    private var isToWxPay: Boolean = false

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        job?.cancel()
    }

    private var paySuccessCall: (() -> Unit)? = null
    fun setPaySuccessCall(action: (() -> Unit)) {
        this.paySuccessCall = action
    }

    private var askVipOk: ((oldVipInfo: T) -> Boolean)? = null
    fun startWxPay(bean: PayBean2, askVipOk: (oldVipInfo: T) -> Boolean) {
        this.askVipOk = askVipOk
        iLog("拉卡拉支付")
        val baseUrl = "http://pay-api.example/usercenter/payment/kaweixinPayment"
        LocationNetworkUtil.sendPostSecret(baseUrl, bean.toMap(), { response ->
            iLog(response, "支付后台返回")
            val url = JsonParser.parseString(response).asJsonObject["data"].asJsonObject["counter_url"].asString
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
            // The flag is set only after a successful response, so returning from a failed request
            // starts no polling.
            isToWxPay = true
        }, {
            iLog(it, "支付失败")
        })
    }


}
