/*
 * Fills two text views once at creation with the company name and service email from BaseConstant,
 * each after a fixed label.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.location.R

/**
 * 联系客服：公司名称与客服邮箱
 */
class FeedbackActivity : AppCompatActivity(R.layout.activity_feedback) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.companyName).text = "公司名称：${BaseConstant.companyName}"
        findViewById<TextView>(R.id.serviceEmail).text = "客服邮箱：${BaseConstant.email}"
    }
}
