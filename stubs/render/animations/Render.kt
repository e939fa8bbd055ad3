// Replacement for RenderAnimations: plays an animation set made by its animation classes.
package render.animations

import android.animation.AnimatorSet
import android.content.Context

class Render(context: Context) {

    private var animatorSet: AnimatorSet? = null

    fun setAnimation(animatorSet: AnimatorSet) {
        this.animatorSet = animatorSet
    }

    fun start() {
        animatorSet?.let {
            it.duration = DEFAULT_DURATION
            it.start()
        }
    }

    companion object {
        private const val DEFAULT_DURATION = 1000L
    }
}
