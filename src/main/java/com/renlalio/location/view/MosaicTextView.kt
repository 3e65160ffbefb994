package com.renlalio.location.view

import android.content.Context
import android.graphics.Rect
import android.text.method.TransformationMethod
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView whose shown text can be masked: with mosaic on, each character shows as '*'; the text
 * itself is kept, so turning it off shows it again.
 */
class MosaicTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.textViewStyle) :
    AppCompatTextView(context, attrs, defStyle) {

    fun setMosaic(mosaic: Boolean) {
        transformationMethod = if (mosaic) MosaicTransformation else null
    }

    private object MosaicTransformation : TransformationMethod {
        override fun getTransformation(source: CharSequence?, view: View?): CharSequence =
            "*".repeat(source?.length ?: 0)

        override fun onFocusChanged(view: View?, sourceText: CharSequence?, focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {}
    }
}
