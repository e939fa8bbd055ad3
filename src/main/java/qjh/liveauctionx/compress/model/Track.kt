/*
 * Holds the video and audio track indices of a media source, each with an optional MIME type and
 * format.
 */
package qjh.liveauctionx.compress.model

import android.media.MediaFormat

data class Track(
    val videoTrackIndex: Int,
    val videoTrackMime: String? = null,
    val videoTrackFormat: MediaFormat? = null,
    val audioTrackIndex: Int,
    val audioTrackMime: String? = null,
    val audioTrackFormat: MediaFormat? = null
)
