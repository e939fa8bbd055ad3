// Replacement for StfalconImageViewer: a full-screen dialog that pages through images, each drawn
// by the caller's loader. Back closes it.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.loader.ImageLoader

/**
 * Unlike the library's viewer, this stub has no zooming, swipe-to-dismiss or start position: it is
 * a plain pager that always opens at the first image.
 */
class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val dialog = Dialog(builder.context!!, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    init {
        val pager = ViewPager(builder.context!!)
        pager.setBackgroundColor(Color.BLACK)
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = builder.images.size

            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView = ImageView(container.context)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                builder.imageLoader.loadImage(imageView, builder.images[position])
                return imageView
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        dialog.setContentView(pager)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    class Builder<T>(
        internal val context: Context?,
        internal val images: List<T>,
        internal val imageLoader: ImageLoader<T>
    ) {
        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).also { it.dialog.show() }
    }
}
