// Replacement for NestRefresh (ToDou): the refresh header, a direct child of a CoordinatorLayout
// whose scrolling list it watches. Dragging the list down past its top starts a refresh: the
// header shows a spinner and calls its listener until stopRefresh(). While idle it is invisible.
package com.todou.nestrefresh

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.todou.nestrefresh.base.OnRefreshListener

class RefreshHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), CoordinatorLayout.AttachedBehavior {

    private var onRefreshListener: OnRefreshListener? = null
    private var refreshing = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(context, null, android.R.attr.progressBarStyleSmall))
        addView(TextView(context).apply {
            text = "Refreshing…"
            setPadding(padding, 0, 0, 0)
        })
        // Drawn above the list it overlaps.
        setBackgroundColor(Color.WHITE)
        translationZ = 4 * resources.displayMetrics.density
        // Invisible rather than gone: CoordinatorLayout sends no scroll events to gone children.
        visibility = View.INVISIBLE
    }

    fun setOnRefreshListener(onRefreshListener: OnRefreshListener) {
        this.onRefreshListener = onRefreshListener
    }

    fun stopRefresh() {
        refreshing = false
        visibility = View.INVISIBLE
    }

    private fun startRefresh() {
        if (refreshing) return
        refreshing = true
        visibility = View.VISIBLE
        onRefreshListener?.onRefresh()
    }

    override fun getBehavior(): CoordinatorLayout.Behavior<*> = PullBehavior()

    private class PullBehavior : CoordinatorLayout.Behavior<RefreshHeaderView>() {
        override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: RefreshHeaderView, directTargetChild: View,
                                         target: View, axes: Int, type: Int): Boolean =
            axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

        // A drag the list could not scroll any further up is the pull.
        override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: RefreshHeaderView, target: View, dxConsumed: Int,
                                    dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
            if (dyUnconsumed < 0 && type == ViewCompat.TYPE_TOUCH) child.startRefresh()
        }
    }
}
