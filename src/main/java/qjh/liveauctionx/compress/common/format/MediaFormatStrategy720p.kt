package qjh.liveauctionx.compress.common.format

import qjh.liveauctionx.compress.model.VideoSize
import qjh.liveauctionx.compress.util.newVideoSize

/**
 * [MediaFormatStrategy] implementation.
 *
 * Resolution : Fixed to 720p.
 * @constructor Secondary constructors use default values for the parameters they omit.
 * @param videoBitrate Video bit rate.
 */
class MediaFormatStrategy720p(
    videoBitrate: Int,
    videoFrameRate: Int,
    videoIFrameInterval: Int,
    audioBitrate: Int,
    audioChannel: Int
) : BaseMediaFormatStrategy(videoBitrate, videoFrameRate, videoIFrameInterval, audioBitrate, audioChannel) {

    /**
     * Defaults: 4194304 bps (4 × 1048576), 30 fps, 3 s I-frame interval, no audio.
     */
    constructor() : this(4194304)
    constructor(videoBitrate: Int) : this( videoBitrate, 30)
    /**
     * -1 for audio bitrate and channel makes audioOutputFormat return null.
     */
    constructor(videoBitrate: Int, videoFrameRate: Int) : this( videoBitrate, videoFrameRate, 3, -1, -1)

    /**
     * 1280 × 720 is the target passed to newVideoSize.
     */
    override fun newVideoSize(videoSize: VideoSize): VideoSize {
        return newVideoSize(videoSize, 1280, 720)
    }
}
