/*
 * Custom title bar that picks one of two layouts from the bright attribute, sets the status bar
 * font to match through ImmersionBar, and wires a back button that finishes the host activity and
 * a title that can be changed later.
 */
package com.renlalio.baselibrary.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.R

class ActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
    
    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)
        // When the attribute is missing, bright defaults to true, so the first layout and dark
        // status-bar font are used.
        val bright = typedArray.getBoolean(R.styleable.ActionBar_bright, true)
        if (bright) {
            LayoutInflater.from(context).inflate(R.layout.item_action_bar, this, true)
        } else {
            LayoutInflater.from(context).inflate(R.layout.item_action_bar2, this, true)
        }
    
        fitsSystemWindows = true
    
        // Status bar styling and the back-button listener are only applied when the context passed
        // in is the Activity itself; any other context leaves both untouched.
        if (context is Activity) {
            ImmersionBar.with(context)
                .statusBarDarkFont(bright)
                .init()
        
            findViewById<ImageView>(R.id.goBack)
                .setOnClickListener {
                    context.finish()
                }
        }
        findViewById<TextView>(R.id.titleText).text = typedArray.getString(R.styleable.ActionBar_title)
    
        // The recycle call must stay after the last read from typedArray, which is the title.
        typedArray.recycle()
    }
    
    fun setTitle(text: CharSequence) {
        findViewById<TextView>(R.id.titleText).text = text
    }
    
}
