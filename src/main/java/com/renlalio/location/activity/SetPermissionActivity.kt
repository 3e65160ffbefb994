/*
 * Shows whether location and contacts access are granted and acts on a row tap: an ungranted group
 * goes through the explanation dialog and the system request, and a granted one opens the app's
 * system settings page. Both state texts are read fresh on every resume and after each permission
 * result.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.location.R

/**
 * 权限设置：定位与通讯录权限的开启状态；未开启时申请，已开启时打开应用设置页
 */
class SetPermissionActivity : AppCompatActivity(R.layout.activity_set_permission) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.locationPermission).setOnClickListener {
            // Both location permissions are requested, but the state text and the tap decision use
            // coarse location only.
            requestOrOpenSettings(
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                "查看位置需要使用到定位权限，当前应用没有定位权限，是否允许应用申请定位权限？",
                921
            )
        }
        findViewById<TextView>(R.id.contactsPermission).setOnClickListener {
            requestOrOpenSettings(
                arrayOf(Manifest.permission.READ_CONTACTS),
                "通过通讯录导入需要访问通讯录，访问通讯录需要获取读取联系人信息权限，是否允许应用申请通讯录权限？",
                922
            )
        }
    }

    // Also runs on return from the settings page.
    override fun onResume() {
        super.onResume()
        showStates()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reads the live state rather than grantResults, so both rows update whichever request
        // ended.
        showStates()
    }

    /**
     * Checks the current grant each time, with nothing cached.
     */
    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    // The first permission of the group stands for it, as coarse location does elsewhere.
    private fun requestOrOpenSettings(perms: Array<String>, msg: String, requestCode: Int) {
        if (isGranted(perms[0])) {
            // The package URI points the settings screen at this app, where the user can change
            // the grant.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        } else {
            // The explanation dialog comes first; its result returns to
            // onRequestPermissionsResult.
            requestPermission(perms, msg, requestCode)
        }
    }

    private fun showStates() {
        findViewById<TextView>(R.id.locationState).text =
            if (isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) "已开启" else "未开启"
        findViewById<TextView>(R.id.contactsState).text =
            if (isGranted(Manifest.permission.READ_CONTACTS)) "已开启" else "未开启"
    }
}
