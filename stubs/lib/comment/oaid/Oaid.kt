// Stand-in for the OAID device-id SDK (not served): answers the Android ID, or "" when there is none.
package lib.comment.oaid

import android.provider.Settings
import com.renlalio.baselibrary.BaseConstant

fun getOaid(): String =
    Settings.Secure.getString(BaseConstant.context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
