/*
 * Extension helpers gate app features behind login and membership. Each checks UserInfo2.userInfo
 * first and, when nobody is logged in, starts one-click login through the shared
 * HomeActivityViewModel instead of running anything. A logged-in user then either runs the given
 * action or is sent to the membership screen. toSeeFriendTrack layers a per-friend permission
 * check on top of vipFun, and getTextIcon draws a round gradient badge with a short label into a
 * bitmap.
 */
package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import androidx.activity.ComponentActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.PhoneLoginActivity
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.HomeViewModel

/**
 * 查看轨迹
 */
fun ComponentActivity.toSeeFriendTrack(
    userBean: UserBean
) {
    val activityViewModel = HomeActivityViewModel.getInstance(this)
    // The login check is repeated inside action because the path for the user's own record calls
    // it directly, without vipFun.
    val action: () -> Unit = {
        if (UserInfo2.userInfo == null) {
            activityViewModel.oneClickLogin.getLoginToken()
        } else {
            // When seePermission returns false, only an informational dialog is shown, and its
            // confirm button does nothing beyond closing it.
            if (userBean.seePermission()) {
                val friendInfo =
                    FriendTrackActivity.FriendInfo(
                        userBean.user_id,
                        userBean.remark,
                        userBean.user_mobile,
                        userBean.address
                    )
                startActivity(FriendTrackActivity.getIntent(this, friendInfo))
            } else {
                AlertDialog.Builder(this)
                    .setMessage("抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。")
                    .setPositiveButton("确认") { _, _ -> }
                    .show()
            }
        }
    }
    // 查看自己的轨迹不需要会员
    if (userBean == HomeViewModel.myselfUserBean) {
        // The == here goes through UserBean equality, so any record equal to the cached self
        // record skips the membership check.
        action()
    } else {
        vipFun { action() }
    }
}

/**
 * 是否可以开启
 */
fun ComponentActivity.vipFun(
    action: () -> Unit
): Boolean {
    // The result is true only when action actually ran; the login redirect and the
    // membership-screen redirect both return false.
    var result = false
    if (UserInfo2.userInfo == null) {
        val activityViewModel = HomeActivityViewModel.getInstance(this)
        activityViewModel.oneClickLogin.getLoginToken()
    } else {
        if (UserInfo2.isCanUseVip) {
            result = true
            action()
        } else {
            startActivity(Intent(this, OpenMemberActivity::class.java))
        }
    }
    return result
}

/**
 * 需要登录才能使用的功能
 */
fun ComponentActivity.onLoginAction(
    action: () -> Unit
) {
    if (UserInfo2.userInfo == null) {
        val activityViewModel = HomeActivityViewModel.getInstance(this)
        activityViewModel.oneClickLogin.getLoginToken()
    } else {
        action()
    }
}

/**
 * Returns true for any logged-in user, even when only the permanent-member toast is shown.
 * Activities that are not ComponentActivity get the phone login screen instead of one-click login.
 */
fun Activity.openVip(): Boolean {
    var result = false
    if (UserInfo2.userInfo == null) {
        if (this is ComponentActivity) {
            val activityViewModel = HomeActivityViewModel.getInstance(this)
            activityViewModel.oneClickLogin.getLoginToken()
        } else {
            startActivity(Intent(this, PhoneLoginActivity::class.java))
        }
    } else {
        result = true
        if (UserInfo2.userInfo!!.isPermanentVip) {
            toast(this, "您已经是永久会员")
        } else {
            startActivity(Intent(this, OpenMemberActivity::class.java))
        }
    }
    return result
}

/**
 * 带文字的小图标
 */
fun getTextIcon(text: String): Bitmap {
    // A single size is used for both sides, so the circle's diameter equals the bitmap's width.
    val width = 36F.dp2Px()
    val bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // 圆形
    val circlePaint = Paint().apply {
        shader = LinearGradient(0F, 0F, width.toFloat(), width.toFloat(), Color.parseColor("#EABD00"), Color.parseColor("#FF5536"), Shader.TileMode.REPEAT)
        style = Paint.Style.FILL
    }
    // 文字
    val textPaint = Paint().apply {
        textSize = 15F.dp2Px().toFloat()
        color = Color.WHITE
    }
    // 绘制圆形
    canvas.apply {
        save()
        // Rotating the canvas 90 degrees about its centre moves the gradient's start colour to the
        // top-right and its end colour to the bottom-left. The restore call keeps the text from
        // being drawn rotated.
        rotate(90F, width / 2F, width / 2F)
        drawCircle(width / 2F, width / 2F,width / 2F, circlePaint)
        restore()
    }
    // 单行文字
    val rect = Rect()
    textPaint.getTextBounds(text, 0, text.length, rect)
    // Text is centred using its measured bounds. For example, a 108 px icon with 30×20 px bounds
    // starts the text at x 54−15=39 and puts the baseline at y 54+10=64.
    canvas.drawText(text, (width / 2F - rect.width() / 2), width / 2F + rect.height() / 2, textPaint)
    
    return bitmap
}
