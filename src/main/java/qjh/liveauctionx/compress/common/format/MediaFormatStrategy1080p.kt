package qjh.liveauctionx.compress.common.format

import qjh.liveauctionx.compress.model.VideoSize
import qjh.liveauctionx.compress.util.newVideoSize

/**
 * [MediaFormatStrategy] implementation.
 *
 * Resolution : Fixed to 1080p.
 * @constructor Secondary constructors use default values for the parameters they omit.
 * @param videoBitrate Video bit rate.
 */
class MediaFormatStrategy1080p(
    videoBitrate: Int,
    videoFrameRate: Int,
    videoIFrameInterval: Int,
    audioBitrate: Int,
    audioChannel: Int
) : BaseMediaFormatStrategy(videoBitrate, videoFrameRate, videoIFrameInterval, audioBitrate, audioChannel) {

    /**
     * Defaults: 8388608 bps (8 × 1048576), 30 fps, 3 s I-frame interval, no audio.
     */
    constructor() : this(8388608)
    constructor(videoBitrate: Int) : this( videoBitrate, 30)
    /**
     * -1 for audio bitrate and channel makes audioOutputFormat return null.
     */
    constructor(videoBitrate: Int, videoFrameRate: Int) : this( videoBitrate, videoFrameRate, 3, -1, -1)

    /**
     * 1920 × 1080 is the target passed to newVideoSize.
     */
    override fun newVideoSize(videoSize: VideoSize): VideoSize {
        return newVideoSize(videoSize, 1920, 1080)
    }
}
