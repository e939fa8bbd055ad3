// Replacement for NestRefresh (ToDou): the load-more footer, a direct child of a CoordinatorLayout
// laid at its bottom, watching the scrolling list. Dragging the list up past its end loads more:
// the footer shows a spinner and calls its listener until stopLoadMore(). With nothing more to
// load it shows "No more" for a moment instead. While idle it is invisible.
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
import com.todou.nestrefresh.base.OnLoadMoreListener

class LoadMoreFooterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), CoordinatorLayout.AttachedBehavior {

    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var loading = false
    private var hasMore = true
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
    private val textView = TextView(context)
    private val hideRunnable = Runnable { if (!loading) visibility = View.INVISIBLE }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        textView.setPadding(padding, 0, 0, 0)
        addView(progressBar)
        addView(textView)
        // Drawn above the list it overlaps.
        setBackgroundColor(Color.WHITE)
        translationZ = 4 * resources.displayMetrics.density
        // Invisible rather than gone: CoordinatorLayout sends no scroll events to gone children.
        visibility = View.INVISIBLE
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    fun stopLoadMore() {
        loading = false
        visibility = View.INVISIBLE
    }

    private fun startLoadMore() {
        if (loading) return
        removeCallbacks(hideRunnable)
        if (!hasMore) {
            progressBar.visibility = View.GONE
            textView.text = "No more"
            visibility = View.VISIBLE
            postDelayed(hideRunnable, NO_MORE_SHOWN_MS)
            return
        }
        loading = true
        progressBar.visibility = View.VISIBLE
        textView.text = "Loading…"
        visibility = View.VISIBLE
        onLoadMoreListener?.onLoadMore()
    }

    override fun getBehavior(): CoordinatorLayout.Behavior<*> = PullBehavior()

    private class PullBehavior : CoordinatorLayout.Behavior<LoadMoreFooterView>() {
        override fun onLayoutChild(parent: CoordinatorLayout, child: LoadMoreFooterView, layoutDirection: Int): Boolean {
            parent.onLayoutChild(child, layoutDirection)
            child.offsetTopAndBottom(parent.height - parent.paddingBottom - child.bottom)
            return true
        }

        override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: LoadMoreFooterView, directTargetChild: View,
                                         target: View, axes: Int, type: Int): Boolean =
            axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

        // A drag the list could not scroll any further down is the pull.
        override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: LoadMoreFooterView, target: View, dxConsumed: Int,
                                    dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
            if (dyUnconsumed > 0 && type == ViewCompat.TYPE_TOUCH) child.startLoadMore()
        }
    }

    companion object {
        private const val NO_MORE_SHOWN_MS = 1000L
    }
}
