/*
 * Shows the privacy statement screen: the app's label, a company name and a fixed contact address
 * are formatted into string resources, and each TextView gets its text once in onCreate. A long
 * press on the title copies every section's text to the clipboard in display order.
 */
package com.renlalio.baselibrary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * 隐私政策
 */
class PrivacyStatementActivity : AppCompatActivity(R.layout.activity_privacy_statement) {

    /**
     * Shared by every instance, and read each time onCreate builds the description.
     */
    companion object {

        /**
         * Assignments change the backing field, but when BaseConstant.channel equals the channel
         * value tested below, the getter returns its fixed alternative, so a set value is only
         * seen on other channels.
         */
        var comName = "示例企业甲"
            get() = if (BaseConstant.channel == "_huawei") "示例企业乙" else field


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launcher label fills the app-name placeholders in the title, the description and
        // sections 2, 4 and 5.
        val appName = applicationInfo.loadLabel(packageManager).toString()
        val tvTitle = findViewById<TextView>(R.id.privacyTitle)
        val tvDate = findViewById<TextView>(R.id.privacyDate)
        val tvDescription = findViewById<TextView>(R.id.privacyDescription)
        val tvPrivacyContentTitle2 = findViewById<TextView>(R.id.privacyContentTitle2)
        val tvPrivacyContentText2 = findViewById<TextView>(R.id.privacyContentText2)
        val tvPrivacyContentTitle3 = findViewById<TextView>(R.id.privacyContentTitle3)
        val tvPrivacyContentText3 = findViewById<TextView>(R.id.privacyContentText3)
        val tvPrivacyContentTitle4 = findViewById<TextView>(R.id.privacyContentTitle4)
        val tvPrivacyContentText4 = findViewById<TextView>(R.id.privacyContentText4)
        val tvPrivacyContentTitle5 = findViewById<TextView>(R.id.privacyContentTitle5)
        val tvPrivacyContentText5 = findViewById<TextView>(R.id.privacyContentText5)
        tvTitle.text = getString(R.string.privacyTitle, appName)
        tvDate.text = getString(R.string.privacyDate)
        tvDescription.text = getString(R.string.privacyDescription, appName, comName)
        tvPrivacyContentTitle2.text = getString(R.string.privacyContentTitle2, appName)
        tvPrivacyContentText2.text = getString(R.string.privacyContentText2)
        tvPrivacyContentTitle3.text = getString(R.string.privacyContentTitle3)
        tvPrivacyContentText3.text = getString(R.string.privacyContentText3)
        tvPrivacyContentTitle4.text = getString(R.string.privacyContentTitle4)
        tvPrivacyContentText4.text =
            getString(R.string.privacyContentText4, appName, "support@mail.example")
        tvPrivacyContentTitle5.text = getString(R.string.privacyContentTitle5)
        tvPrivacyContentText5.text =
            getString(R.string.privacyContentText5, appName, "support@mail.example")


        // Returning true consumes the long press, and the list order below is the order of the
        // copied text.
        tvTitle.setOnLongClickListener {
            // 获取剪切板管理器
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // 获取所有TextView的文本
            val textViews = listOf(
                tvTitle,
                tvDate,
                tvDescription,
                tvPrivacyContentTitle2,
                tvPrivacyContentText2,
                tvPrivacyContentTitle3,
                tvPrivacyContentText3,
                tvPrivacyContentTitle4,
                tvPrivacyContentText4,
                tvPrivacyContentTitle5,
                tvPrivacyContentText5
            )
            // Each view's text gets a trailing newline, so views reading "A" and "B" give
            // "A\nB\n", and an empty view still adds a blank line.
            val allText = textViews.joinToString("") { it.text.toString() + "\n" }
            // 将文本添加到剪切板
            val clip = ClipData.newPlainText("隐私政策", allText)
            clipboard.setPrimaryClip(clip)
            // 显示提示信息
            Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show()
            true
        }


    }
}
