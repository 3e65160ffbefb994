/*
 * Success callback for a remark change: stores the new text on the bean, asks the adapter to
 * redraw that friend, shows a toast and closes the loading dialog.
 */
package com.renlalio.location.fragment

import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.bean.UserBean

internal class ModifyRemarksSuccessAction(
    private val userBean: UserBean,
    private val text: String,
    private val fragment: HomeFragment
) : () -> Unit {
    override fun invoke() {
        userBean.remark = text
        fragment.friendAdapter.notifyItemChanged(userBean)
        fragment.toast("修改备注成功")
        fragment.loadingDialog.dismiss()
    }
}
