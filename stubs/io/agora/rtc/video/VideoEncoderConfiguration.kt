// Stand-in for Agora RTC (a native streaming engine): the size, frame rate, bitrate and
// orientation the local video would be encoded with.
package io.agora.rtc.video

class VideoEncoderConfiguration(
    @JvmField val dimensions: VideoDimensions,
    frameRate: FRAME_RATE,
    /** In Kbps; 0 lets the engine choose. */
    @JvmField val bitrate: Int,
    @JvmField val orientationMode: ORIENTATION_MODE
) {
    @JvmField
    val frameRate: Int = frameRate.value

    class VideoDimensions(@JvmField val width: Int, @JvmField val height: Int)

    enum class FRAME_RATE(val value: Int) {
        FRAME_RATE_FPS_15(15)
    }

    enum class ORIENTATION_MODE(val value: Int) {
        ORIENTATION_MODE_FIXED_PORTRAIT(2)
    }

    companion object {
        @JvmField
        val VD_640x480 = VideoDimensions(640, 480)
    }
}
