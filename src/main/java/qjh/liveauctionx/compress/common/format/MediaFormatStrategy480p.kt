package qjh.liveauctionx.compress.common.format

import qjh.liveauctionx.compress.model.VideoSize
import qjh.liveauctionx.compress.util.newVideoSize

/**
 * [MediaFormatStrategy] implementation.
 *
 * Resolution : Fixed to 480p.
 * @constructor Secondary constructors use default values for the parameters they omit.
 * @param videoBitrate Video bit rate.
 */
class MediaFormatStrategy480p(
    videoBitrate: Int,
    videoFrameRate: Int,
    videoIFrameInterval: Int,
    audioBitrate: Int,
    audioChannel: Int
) : BaseMediaFormatStrategy(videoBitrate, videoFrameRate, videoIFrameInterval, audioBitrate, audioChannel) {

    /**
     * Defaults: 2097152 bps (2 × 1048576), 25 fps, 1 s I-frame interval, no audio.
     */
    constructor() : this( 2097152)

    constructor(videoBitrate: Int) : this( videoBitrate, 25)

    /**
     * -1 for audio bitrate and channel makes audioOutputFormat return null.
     */
    constructor(videoBitrate: Int, videoFrameRate: Int) : this(videoBitrate, videoFrameRate, 1, -1, -1)

    /**
     * 720 × 480 is the target passed to newVideoSize.
     */
    override fun newVideoSize(videoSize: VideoSize): VideoSize {
        return newVideoSize(videoSize, 720, 480)
    }
}
