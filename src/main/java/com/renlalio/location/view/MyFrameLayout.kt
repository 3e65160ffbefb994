package com.renlalio.location.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData

/**
 * FrameLayout that reports touches: touchValue becomes true when a touch starts on it or a child.
 * Others set it back to false.
 */
class MyFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {

    val touchValue = MutableLiveData<Boolean>()

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Set only on a change, so an unchanged value is not dispatched again.
        if (ev?.action == MotionEvent.ACTION_DOWN && touchValue.value != true) {
            touchValue.value = true
        }
        return super.dispatchTouchEvent(ev)
    }
}
