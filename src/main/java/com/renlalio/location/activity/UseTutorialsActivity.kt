package com.renlalio.location.activity

import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

/**
 * 使用教程：静态步骤，内容在布局中
 */
class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials)
