/*
 * Wraps a RecyclerView row view with lookups by id and chainable text setters, and loads images
 * through Glide with the row's context.
 */
package com.renlalio.baselibrary.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val context: Context by lazy { itemView.context }
    /**
     * The cast to V is unchecked, so a wrong type parameter fails where the result is used.
     */
    fun <V : View> getView(viewId: Int): V = itemView.findViewById<V>(viewId)
    /**
     * The Int overload treats the value as a string resource id.
     */
    fun setText(viewId: Int, text: Int): BaseViewHolder {
        getView<TextView>(viewId).setText(text)
        return this
    }

    fun setText(viewId: Int, text: String): BaseViewHolder {
        getView<TextView>(viewId).text = text
        return this
    }

    fun setImage(viewId: Int, resId: Int) {
        Glide.with(context).load(resId).into(getView<ImageView>(viewId))
    }

    fun setImage(viewId: Int, drawable: Drawable) {
        Glide.with(context).load(drawable).into(getView<ImageView>(viewId))
    }

    fun setImage(viewId: Int, bitmap: Bitmap) {
        Glide.with(context).load(bitmap).into(getView<ImageView>(viewId))
    }

    /**
     * A null or empty path clears the view's load and image, so a reused row does not keep an
     * earlier item's picture.
     */
    fun setImage(viewId: Int, photoPath: String?) {
        if (photoPath.isNullOrEmpty()) {
            Glide.with(context).clear(getView<ImageView>(viewId))
            return
        }
        Glide.with(context).load(photoPath).into(getView<ImageView>(viewId))
    }
}
