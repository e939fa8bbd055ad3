package qjh.liveauctionx.GroupChat

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow

/**
 * Watches the soft keyboard's height through an invisible, zero-width popup that spans the
 * screen's height. The popup resizes with the keyboard whatever the activity's own soft input
 * mode, and the part of the screen it loses is the keyboard's height. The observer hears each
 * change, 0 when the keyboard closes. start() shows the popup, which needs the activity's window
 * to be attached; close() removes it.
 */
class KeyboardHeightProvider(private val activity: Activity) : PopupWindow(activity) {

    private var observer: KeyboardHeightObserver? = null
    private val popupView: View = View(activity)
    private val parentView: View = activity.findViewById(android.R.id.content)
    /**
     * The last height reported, so unchanged layouts report nothing.
     */
    private var lastHeight = -1
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { handleOnGlobalLayout() }

    init {
        contentView = popupView
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Shows the popup once. Before the activity's window is attached there is no token to show
     * it with, so it then does nothing.
     */
    fun start() {
        if (!isShowing && parentView.windowToken != null) {
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0)
        }
    }

    fun close() {
        observer = null
        popupView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        dismiss()
    }

    fun setKeyboardHeightObserver(observer: KeyboardHeightObserver?) {
        this.observer = observer
    }

    private fun handleOnGlobalLayout() {
        val screenSize = Point()
        activity.windowManager.defaultDisplay.getSize(screenSize)
        val rect = Rect()
        popupView.getWindowVisibleDisplayFrame(rect)

        // The visible frame ends where the keyboard begins.
        val keyboardHeight = (screenSize.y - rect.bottom).coerceAtLeast(0)
        if (keyboardHeight == lastHeight) {
            return
        }
        lastHeight = keyboardHeight
        observer?.onKeyboardHeightChanged(keyboardHeight, activity.resources.configuration.orientation)
    }
}
