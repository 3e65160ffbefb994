/*
 * Success callback for deleting a friend: shows a toast, passes the bean to
 * HomeViewModel.removeFriend, then closes the loading dialog.
 */
package com.renlalio.location.fragment

import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel

internal class DeleteFriendSuccessAction(
    private val fragment: HomeFragment,
    private val bean: UserBean
) : () -> Unit {
    override fun invoke() {
        fragment.toast("删除成功")
        HomeViewModel.removeFriend(bean)
        fragment.loadingDialog.dismiss()
    }
}
