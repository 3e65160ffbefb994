/*
 * Shows an about screen filled from the installed package: its version name, label and launcher
 * icon, plus a fixed registration text that opens a record-query web page when tapped.
 */
package com.renlalio.baselibrary

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * The layout is passed to the AppCompatActivity constructor, so super.onCreate sets the content
 * view and the findViewById calls below can find their views.
 */
class AboutActivity : AppCompatActivity(R.layout.activity_about){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pi = packageManager.getPackageInfo(packageName,PackageManager.GET_META_DATA)
        findViewById<TextView>(R.id.version).text = pi.versionName
        findViewById<TextView>(R.id.appName).text = applicationInfo.loadLabel(packageManager)
        findViewById<ImageView>(R.id.iv_icon).setImageDrawable(applicationInfo.loadIcon(packageManager))
        findViewById<TextView>(R.id.appBeiAn).text = "粤ICP备12345678号-1A"
        findViewById<TextView>(R.id.appBeiAn).setOnClickListener {
            val uri = Uri.parse("https://beian.miit.gov.cn/#/Integrated/recordQuery")
            // The URL is handed to whatever app handles ACTION_VIEW.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
