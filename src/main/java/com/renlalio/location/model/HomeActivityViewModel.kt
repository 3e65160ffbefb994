package com.renlalio.location.model

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renlalio.location.utils.OneClickLogin

class HomeActivityViewModel(activity: ComponentActivity) : ViewModel() {
    val oneClickLogin: OneClickLogin by lazy { OneClickLogin(activity) }
    private val tipLoginDialog: Dialog by lazy { createTipLoginDialog(activity, this) }
    fun showLoginDialog() {
        tipLoginDialog.show()
    }

    companion object {
        fun getInstance(activity: ComponentActivity): HomeActivityViewModel {
            val viewModel =
                ViewModelProvider(activity, object : ViewModelProvider.Factory {
                    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                        return modelClass.getConstructor(ComponentActivity::class.java)
                            .newInstance(activity) as T
                    }
                })[HomeActivityViewModel::class.java]
            return viewModel
        }
    }

}
