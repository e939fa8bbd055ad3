/*
 * Builds the encoder output formats for a transcode: AVC video and AAC audio, each derived from a
 * source MediaFormat. Bitrate, frame rate, keyframe interval and audio settings are fixed at
 * construction. Only the output video size varies, and subclasses supply it through newVideoSize.
 */
package qjh.liveauctionx.compress.common.format

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.media.MediaFormat.KEY_AAC_PROFILE
import android.media.MediaFormat.KEY_BIT_RATE
import android.media.MediaFormat.KEY_COLOR_FORMAT
import android.media.MediaFormat.KEY_FRAME_RATE
import android.media.MediaFormat.KEY_I_FRAME_INTERVAL
import qjh.liveauctionx.compress.model.VideoSize
import qjh.liveauctionx.compress.util.toVideoSize

/**
 * Base [MediaFormatStrategy] implementation
 * supports to configure video/audio data
 * @property videoBitrate be used/wrote in MP4 File
 * @property videoIFrameInterval be used/wrote in MP4 File
 * @property audioBitrate be used/wrote in MP4 File
 * @property audioChannel be used/wrote in MP4 File
 */
abstract class BaseMediaFormatStrategy(
    private val videoBitrate: Int,
    private val videoFrameRate: Int,
    private val videoIFrameInterval: Int,
    private val audioBitrate: Int,
    private val audioChannel: Int
) : MediaFormatStrategy {
    override fun videoOutputFormat(input: MediaFormat): MediaFormat {
        // The source dimensions go through the subclass's newVideoSize, so the output width and
        // height are whatever that subclass picks.
        val (width, height) = newVideoSize(input.toVideoSize())
        return MediaFormat.createVideoFormat(VideoFormatMimeType, width, height).also {
            it.setInteger(KEY_BIT_RATE, videoBitrate)
            it.setInteger(KEY_FRAME_RATE, videoFrameRate)
            it.setInteger(KEY_I_FRAME_INTERVAL, videoIFrameInterval)
            // The surface color format means the encoder takes its frames from an input Surface
            // rather than from byte buffers.
            it.setInteger(KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface)
        }
    }

    override fun audioOutputFormat(input: MediaFormat): MediaFormat? {
        // A value of -1 in either audio setting disables audio output. The subclasses' shorter
        // constructors pass -1 for both, so they always get null here.
        if (audioBitrate == -1 || audioChannel == -1) {
            return null
        }

        // A source with no sample rate key also yields null, because -1 is turned into null.
        val sampleRate = input.getInteger(MediaFormat.KEY_SAMPLE_RATE, -1)
            .takeIf { it != -1 }
            ?: return null

        // The source sample rate is kept, so only the channel count and bitrate change.
        return MediaFormat.createAudioFormat(AudioFormatMimeType, sampleRate, audioChannel).also {
            it.setInteger(KEY_AAC_PROFILE, CodecProfileLevel.AACObjectLC)
            it.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate)
        }
    }

    /**
     * Maps the source size to the output size. It is called once per videoOutputFormat call.
     */
    abstract fun newVideoSize(videoSize: VideoSize):VideoSize
}

/** AVC mime Type*/
private const val VideoFormatMimeType = MediaFormat.MIMETYPE_VIDEO_AVC

// MPEG4
private const val AudioFormatMimeType = MediaFormat.MIMETYPE_AUDIO_AAC
