// Stand-in for Agora RTC (a native streaming engine): a custom video source, started while the
// engine is in a channel.
package io.agora.rtc.mediaio

interface IVideoSource {
    fun onStart(): Boolean

    fun onStop()
}
