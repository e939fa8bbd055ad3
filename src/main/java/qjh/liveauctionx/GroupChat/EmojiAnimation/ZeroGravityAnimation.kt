package qjh.liveauctionx.GroupChat.EmojiAnimation

import android.app.Activity
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.DrawableRes

import kotlin.random.Random

/**
 * Floats copies of an image across a container, from the origination side to the destination
 * side, each at a random horizontal place on both sides. Every image is removed from the
 * container when its flight ends. The listener hears the start and end of each flight.
 */
class ZeroGravityAnimation {

    private var count: Int = 1
    private var scalingFactor: Float = 1f
    private var originationDirection: Direction = Direction.BOTTOM
    private var destinationDirection: Direction = Direction.TOP
    @DrawableRes
    private var imageRes: Int = 0
    private var animationListener: Animation.AnimationListener? = null

    fun setCount(count: Int) {
        this.count = count
    }

    /**
     * Scales the image's own size, so 0.8 draws it at 80 %.
     */
    fun setScalingFactor(scalingFactor: Float) {
        this.scalingFactor = scalingFactor
    }

    fun setOriginationDirection(direction: Direction) {
        this.originationDirection = direction
    }

    fun setDestinationDirection(direction: Direction) {
        this.destinationDirection = direction
    }

    fun setImage(@DrawableRes imageRes: Int) {
        this.imageRes = imageRes
    }

    fun setAnimationListener(listener: Animation.AnimationListener) {
        this.animationListener = listener
    }

    fun play(activity: Activity, container: ViewGroup) {
        for (i in 0 until count) {
            val imageView = ImageView(activity)
            imageView.setImageResource(imageRes)
            val drawable = imageView.drawable
            // A drawable without an intrinsic size (a colour, a shape) gets 48 px before scaling.
            val width = ((drawable?.intrinsicWidth?.takeIf { it > 0 } ?: DEFAULT_SIZE) * scalingFactor).toInt()
            val height = ((drawable?.intrinsicHeight?.takeIf { it > 0 } ?: DEFAULT_SIZE) * scalingFactor).toInt()
            imageView.layoutParams = FrameLayout.LayoutParams(width, height)
            container.addView(imageView)

            val fromX = randomX(container.width, width)
            val toX = randomX(container.width, width)
            val fromY = edgeY(originationDirection, container.height, height)
            val toY = edgeY(destinationDirection, container.height, height)

            val animation = TranslateAnimation(
                Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX,
                Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY
            )
            // Each copy flies for 2 to 3 seconds, so several copies spread out.
            animation.duration = DURATION_MIN + Random.nextLong(DURATION_SPREAD)
            animation.fillAfter = true
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    animationListener?.onAnimationStart(animation)
                }

                override fun onAnimationEnd(animation: Animation) {
                    // Removing a view while its own animation ends is not allowed, so it is posted.
                    container.post { container.removeView(imageView) }
                    animationListener?.onAnimationEnd(animation)
                }

                override fun onAnimationRepeat(animation: Animation) {
                    animationListener?.onAnimationRepeat(animation)
                }
            })
            imageView.startAnimation(animation)
        }
    }

    private fun randomX(containerWidth: Int, imageWidth: Int): Float {
        val room = containerWidth - imageWidth
        return if (room > 0) Random.nextInt(room + 1).toFloat() else 0f
    }

    /**
     * TOP is just above the container and BOTTOM just below it, so the image enters and leaves
     * out of sight.
     */
    private fun edgeY(direction: Direction, containerHeight: Int, imageHeight: Int): Float {
        return when (direction) {
            Direction.TOP -> -imageHeight.toFloat()
            Direction.BOTTOM -> containerHeight.toFloat()
        }
    }

    companion object {
        private const val DEFAULT_SIZE = 48
        private const val DURATION_MIN = 2000L
        private const val DURATION_SPREAD = 1000L
    }
}
