package qjh.liveauctionx.compress.common.format

import android.media.MediaFormat

/**
 * Generate video/audio MediaFormat
 */
interface MediaFormatStrategy {
    /**
     * Generate video MediaFormat
     */
    fun videoOutputFormat(input: MediaFormat): MediaFormat

    /**
     * Generate audio MediaFormat
     */
    fun audioOutputFormat(input: MediaFormat): MediaFormat?
}
