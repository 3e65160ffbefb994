/*
 * Links the About page, the privacy statement and the user agreement from three rows; only the
 * privacy tap records a click statistic, before the page opens. The agreement intent matches the
 * one WebViewActivity.gotoUserAgreement builds.
 */
package com.renlalio.location.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R

/**
 * 更多设置：关于我们、隐私政策、用户协议
 */
class SettingsMoreActivity : AppCompatActivity(R.layout.activity_settings_more) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.aboutUs).setOnClickListener {
            // Started plainly, with no extras.
            startActivity(Intent(this, AboutActivity::class.java))
        }
        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            clickStatistics(BaseConstant.s60008_my_privacy_policy)
            startActivity(Intent(this, PrivacyStatementActivity::class.java))
        }
        findViewById<TextView>(R.id.userAgreement).setOnClickListener {
            startActivity(AgreementContentActivity.getIntent(this, AgreementType.fuwu))
        }
    }
}
