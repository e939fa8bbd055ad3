package qjh.liveauctionx.compress.common.format

import qjh.liveauctionx.compress.model.VideoSize
import qjh.liveauctionx.compress.util.newVideoSize

/**
 * [MediaFormatStrategy] implementation.
 *
 * Resolution : Fixed to 360p.
 * @constructor Secondary constructors use default values for the parameters they omit.
 * @param videoBitrate Video bit rate.
 */
class MediaFormatStrategy360p(
    videoBitrate:Int,
    videoFrameRate:Int,
    videoIFrameInterval:Int,
    audioBitrate:Int,
    audioChannel:Int
) : BaseMediaFormatStrategy(videoBitrate, videoFrameRate, videoIFrameInterval, audioBitrate, audioChannel) {

    /**
     * Defaults: 1048576 bps (1024 × 1024), 24 fps, 1 s I-frame interval, no audio.
     */
    constructor() : this(1048576)
    constructor(videoBitrate: Int):this( videoBitrate, 24)
    /**
     * -1 for audio bitrate and channel makes audioOutputFormat return null.
     */
    constructor(videoBitrate: Int, videoFrameRate: Int) : this( videoBitrate, videoFrameRate, 1, -1, -1)

    /**
     * 640 × 360 is the target passed to newVideoSize.
     */
    override fun newVideoSize(videoSize: VideoSize): VideoSize {
        return newVideoSize(videoSize, 640, 360)
    }
}
