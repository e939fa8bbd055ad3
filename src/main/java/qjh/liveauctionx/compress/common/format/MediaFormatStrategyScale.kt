package qjh.liveauctionx.compress.common.format

import qjh.liveauctionx.compress.model.VideoSize
import qjh.liveauctionx.compress.util.newVideoSize

/**
 * [MediaFormatStrategy] implementation.
 *
 * Resolution : Source size scaled by [scale].
 * @constructor Secondary constructors use default values for the parameters they omit.
 * @param videoBitrate Video bit rate.
 */
class MediaFormatStrategyScale(
    private val scale: Float,
    videoBitrate: Int,
    videoFrameRate: Int,
    videoIFrameInterval: Int,
    audioBitrate: Int,
    audioChannel: Int
) : BaseMediaFormatStrategy(videoBitrate, videoFrameRate, videoIFrameInterval, audioBitrate, audioChannel) {

    /**
     * Defaults: 4194304 bps (4 × 1048576), 24 fps, 3 s I-frame interval, no audio.
     */
    constructor(scale: Float) : this(scale, 4194304)
    constructor(scale: Float, videoBitrate: Int) : this(scale, videoBitrate, 24)
    /**
     * -1 for audio bitrate and channel makes audioOutputFormat return null.
     */
    constructor(scale: Float, videoBitrate: Int, videoFrameRate: Int) : this(scale, videoBitrate, videoFrameRate, 3, -1, -1)

    /**
     * The output size is derived from the source size and scale instead of a fixed target.
     */
    override fun newVideoSize(videoSize: VideoSize): VideoSize {
        return newVideoSize(videoSize, scale)
    }
}
