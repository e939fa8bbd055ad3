// Stand-in for Agora RTC (a native streaming engine): a custom renderer of the local video.
package io.agora.rtc.mediaio

interface IVideoSink {
    fun onStart(): Boolean

    fun onStop()
}
