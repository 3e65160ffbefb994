/*
 * Success callback for the visibility setting: shows a toast, asks the adapter to redraw that
 * friend's row and closes the loading dialog.
 */
package com.renlalio.location.fragment

import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.bean.UserBean

internal class SeeSetSuccessAction(
    private val fragment: HomeFragment,
    private val userBean: UserBean
) : () -> Unit {
    override fun invoke() {
        fragment.toast("设置成功")
        fragment.friendAdapter.notifyItemChanged(userBean)
        fragment.loadingDialog.dismiss()
    }
}
