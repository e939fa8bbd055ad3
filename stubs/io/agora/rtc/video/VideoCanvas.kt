// Stand-in for Agora RTC (a native streaming engine): where one user's video is drawn.
package io.agora.rtc.video

import android.view.View

class VideoCanvas(
    @JvmField var view: View?,
    @JvmField var renderMode: Int,
    @JvmField var uid: Int
) {
    companion object {
        /** Fills the view, cropping what does not fit. */
        const val RENDER_MODE_HIDDEN = 1
    }
}
