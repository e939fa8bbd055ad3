package qjh.liveauctionx.LiveStreaming

import android.util.Log
import android.view.animation.Animation

/**
 * Logs each reaction flight; the animation removes its own image when it ends.
 */
internal class fly_emoji_animation_listener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
        Log.d(VideoActivity.TAG, "emoji flight started")
    }

    override fun onAnimationEnd(animation: Animation) {
        Log.d(VideoActivity.TAG, "emoji flight ended")
    }

    override fun onAnimationRepeat(animation: Animation) {
        Log.d(VideoActivity.TAG, "emoji flight repeated")
    }
}
