// Stand-in for the carrier one-click login SDK: the carrier sign-in service is not here, so asking
// for a login token opens the SMS login screen (PhoneLoginActivity) instead.
package com.renlalio.location.utils

import android.content.Intent
import androidx.activity.ComponentActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.activity.PhoneLoginActivity

class OneClickLogin(private val activity: ComponentActivity) {

    fun getLoginToken() {
        clickStatistics(BaseConstant.s10000_goto_login)
        activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
    }
}
