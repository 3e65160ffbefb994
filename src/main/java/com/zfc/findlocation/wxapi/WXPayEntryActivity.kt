// Stand-in for the WeChat pay callback entry: the WeChat SDK is not here, so no payment result ever
// arrives; the screen closes at once and wechatPayResult is never set to true by it.
package com.zfc.findlocation.wxapi

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.MutableLiveData

class WXPayEntryActivity : Activity() {

    companion object {
        /**
         * true after a WeChat payment succeeded; OpenMemberActivity observes it and resets it.
         */
        val wechatPayResult = MutableLiveData<Boolean>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
