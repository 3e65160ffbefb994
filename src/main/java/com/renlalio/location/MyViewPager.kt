package com.renlalio.location

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * Des:不可拖动左右滑动
 */
class MyViewPager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : ViewPager(context, attributeSet) {
    
    /**
     * Returning false means the pager never takes a gesture away from its children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    /**
     * Returning false here too means a swipe that no child takes does not page either.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

}
