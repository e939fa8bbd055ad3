package qjh.liveauctionx.Extensions

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on only when at least interval ms have gone by since the last click it passed,
 * so a burst of taps runs the action once. The first click always passes.
 */
class SafeClickListener(
    private val interval: Long = 1000L,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {

    private var lastTimeClicked: Long? = null

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        val last = lastTimeClicked
        if (last != null && now - last < interval) {
            return
        }
        lastTimeClicked = now
        onSafeClick(v)
    }
}

/**
 * Sets a click listener that ignores clicks coming within 1 s of the last one it ran.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    setOnClickListener(SafeClickListener(onSafeClick = onSafeClick))
}
