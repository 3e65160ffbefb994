/*
 * Holds the home screen's one-click login helper and a login prompt dialog, both tied to whichever
 * activity most recently asked for the view model. getInstance builds the instance with a factory
 * that hands the activity to the constructor. It then rebinds the activity, so an instance
 * retained from an earlier activity points at the current one.
 */
package com.renlalio.location.model

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renlalio.location.utils.OneClickLogin

class HomeActivityViewModel(activity: ComponentActivity) : ViewModel() {
    // The activity last handed to getInstance: a recreated screen gets its own login and dialog, not the destroyed one's.
    private var activity = activity
        set(value) {
            // The check compares identity. A different activity drops the cached dialog so the
            // next showLoginDialog builds one for it, while reassigning the same activity keeps
            // the dialog.
            if (field !== value) tipLoginDialog = null
            field = value
        }
    /**
     * Because this is a getter, each read creates a new OneClickLogin for the current activity.
     */
    val oneClickLogin: OneClickLogin get() = OneClickLogin(activity)
    private var tipLoginDialog: Dialog? = null
    /**
     * Creates the dialog on first show and reuses it until the activity changes.
     */
    fun showLoginDialog() {
        (tipLoginDialog ?: createTipLoginDialog(activity, this).also { tipLoginDialog = it }).show()
    }

    companion object {
        fun getInstance(activity: ComponentActivity): HomeActivityViewModel {
            val viewModel =
                ViewModelProvider(activity, object : ViewModelProvider.Factory {
                    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                        // Reflection calls the one-argument constructor taking ComponentActivity.
                        // The provider runs this factory only when no instance is stored for the
                        // activity.
                        return modelClass.getConstructor(ComponentActivity::class.java)
                            .newInstance(activity) as T
                    }
                })[HomeActivityViewModel::class.java]
            viewModel.activity = activity
            return viewModel
        }
    }

}
