// Replacement for RenderAnimations: attention-seeker animations on a view.
package render.animations

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

class Attention {

    /** The view hops up, falls back, hops half as high and settles. */
    fun Bounce(view: View): AnimatorSet {
        val animatorSet = AnimatorSet()
        animatorSet.play(ObjectAnimator.ofFloat(view, "translationY", 0f, 0f, -30f, 0f, -15f, 0f, 0f))
        return animatorSet
    }
}
