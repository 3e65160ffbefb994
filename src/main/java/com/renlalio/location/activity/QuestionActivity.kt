package com.renlalio.location.activity

import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

/**
 * 常见问题：静态问答，内容在布局中
 */
class QuestionActivity : AppCompatActivity(R.layout.activity_question)
