/*
 * Holds only static navigation: the user agreement opens AgreementContentActivity with type fuwu,
 * and the privacy policy opens PrivacyStatementActivity. Pass an Activity, as no new-task flag is
 * set.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import com.renlalio.baselibrary.PrivacyStatementActivity

/**
 * 打开用户协议和隐私政策（两者都是应用内的页面）
 */
class WebViewActivity {

    companion object {
        fun gotoUserAgreement(context: Context) {
            context.startActivity(AgreementContentActivity.getIntent(context, AgreementType.fuwu))
        }

        fun gotoPrivacyPolicy(context: Context) {
            context.startActivity(Intent(context, PrivacyStatementActivity::class.java))
        }
    }
}
