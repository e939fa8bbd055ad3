package qjh.liveauctionx

import android.view.animation.Interpolator
import kotlin.math.cos
import kotlin.math.exp

/**
 * A bounce that overshoots and settles: amplitude sets how quickly the swing dies out (smaller
 * settles sooner) and frequency how many swings there are over the animation.
 */
class MyBounceInterpolator(private val amplitude: Double, private val frequency: Int) : Interpolator {
    override fun getInterpolation(time: Float): Float {
        return (-1 * exp(-time / amplitude) * cos(frequency * time.toDouble()) + 1).toFloat()
    }
}
