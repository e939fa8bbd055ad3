// Replacement for Flashbar (andrognito): a message banner added over the activity's content at its
// top or bottom. It goes away after its duration or on dismiss(); a tap reaches the tap listener.
package com.andrognito.flashbar

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class Flashbar private constructor(private val builder: Builder) {

    enum class Gravity { TOP, BOTTOM }

    interface OnTapListener {
        fun onTap(flashbar: Flashbar)
    }

    private var barView: View? = null
    private val dismissRunnable = Runnable { dismiss() }

    /**
     * The bar is added and removed at once, with no enter or exit animation, unlike Flashbar,
     * which slides it in and out.
     */
    fun show() {
        if (barView != null) return
        val activity = builder.activity
        val bar = createBarView(activity)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            if (builder.gravity == Gravity.TOP) android.view.Gravity.TOP else android.view.Gravity.BOTTOM)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(bar, params)
        barView = bar
        if (builder.duration != DURATION_INDEFINITE) bar.postDelayed(dismissRunnable, builder.duration)
    }

    fun dismiss() {
        val bar = barView ?: return
        bar.removeCallbacks(dismissRunnable)
        (bar.parent as? ViewGroup)?.removeView(bar)
        barView = null
    }

    private fun createBarView(activity: Activity): View {
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(BAR_COLOR)
            elevation = padding / 2f
        }
        builder.title?.let {
            bar.addView(TextView(activity).apply {
                text = it
                setTextColor(Color.WHITE)
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
            })
        }
        builder.message?.let {
            bar.addView(TextView(activity).apply {
                text = it
                setTextColor(Color.WHITE)
                textSize = 14f
            })
        }
        // The banner takes its taps, so the screen under it gets none.
        bar.setOnClickListener { builder.onTapListener?.onTap(this) }
        return bar
    }

    class Builder(internal val activity: Activity) {
        internal var gravity = Gravity.BOTTOM
        internal var title: String? = null
        internal var message: String? = null
        internal var duration = DURATION_INDEFINITE
        internal var onTapListener: OnTapListener? = null

        fun gravity(gravity: Gravity) = apply { this.gravity = gravity }

        fun title(title: String) = apply { this.title = title }

        fun message(message: String) = apply { this.message = message }

        /** In milliseconds, or [DURATION_INDEFINITE] to stay until dismissed. */
        fun duration(milliseconds: Long) = apply {
            require(milliseconds > 0 || milliseconds == DURATION_INDEFINITE) { "Duration can not be negative" }
            this.duration = milliseconds
        }

        fun listenOnTap(onTapListener: OnTapListener) = apply { this.onTapListener = onTapListener }

        fun build(): Flashbar = Flashbar(this)
    }

    companion object {
        const val DURATION_INDEFINITE = -1L
        private const val BAR_COLOR = 0xFF323232.toInt()
    }
}
