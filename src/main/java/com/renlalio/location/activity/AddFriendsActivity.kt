/*
 * Checks login and an 11-character phone entry, then sends the friend request through
 * AddFriendsViewModel. The button stays disabled until the first callback finishes the screen, or
 * until the second re-enables it and shows its text.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.AddFriendsViewModel

/**
 * 添加好友：输入对方手机号发送好友请求
 */
class AddFriendsActivity : AppCompatActivity(R.layout.activity_add_friends) {

    /**
     * The provider returns the same view model across configuration changes.
     */
    private val addFriendsViewModel by lazy {
        ViewModelProvider(this).get(AddFriendsViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.sendInvite).setOnClickListener { button ->
            val userId = UserInfo2.userInfo?.user_id
            if (userId == null) {
                toast("您还未登录")
                return@setOnClickListener
            }
            val phone = findViewById<EditText>(R.id.friendPhone).text.toString()
            // Only the character count is checked, not that the characters are digits.
            if (phone.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            // Disabled while the request runs, so one tap sends one request.
            button.isEnabled = false
            addFriendsViewModel.requestAddFriends(userId, phone, {
                toast("好友请求已发送")
                finish()
            }, {
                button.isEnabled = true
                toast(it)
            })
        }
    }
}
