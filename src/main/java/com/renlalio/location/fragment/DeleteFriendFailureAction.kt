/*
 * Failure callback for deleting a friend: toasts the error message and closes the loading dialog.
 */
package com.renlalio.location.fragment

import com.renlalio.baselibrary.utils.toast

internal class DeleteFriendFailureAction(private val fragment: HomeFragment) : (String) -> Unit {
    override fun invoke(message: String) {
        fragment.toast(message)
        fragment.loadingDialog.dismiss()
    }
}
