// Stand-in for Agora RTC (a native streaming engine): the SDK's camera video source. There is no
// camera here: it only knows whether it was started.
package io.agora.rtc.mediaio

import android.content.Context

class AgoraBufferedCamera2(context: Context) : IVideoSource {
    var isCapturing = false
        private set

    override fun onStart(): Boolean {
        isCapturing = true
        return true
    }

    override fun onStop() {
        isCapturing = false
    }
}
