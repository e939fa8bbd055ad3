/*
 * Copies one source track to MuxRender sample by sample, without decoding, keeping the source
 * track format. setup selects the track on the extractor it shares with other transcoders, sizes
 * one direct buffer from the format's maximum input size, and passes that format to MuxRender,
 * which may start the muxer. Each stepPipeline call then moves at most one sample and advances the
 * extractor past it.
 */
package qjh.liveauctionx.compress.common.engine

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Copies a track's samples to the muxer as they are (no decoding), with the source track format.
 */
internal class PassThroughTrackTranscoder(
    private val extractor: MediaExtractor,
    private val trackIndex: Int,
    private val muxRender: MuxRender,
    private val sampleType: Int
) : TrackTranscoder {

    private val bufferInfo = MediaCodec.BufferInfo()
    private lateinit var buffer: ByteBuffer

    override var isFinished = false
        private set

    override var writtenPresentationTimeUs = 0L
        private set

    override fun setup() {
        extractor.selectTrack(trackIndex)
        val format = extractor.getTrackFormat(trackIndex)
        val bufferSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
        } else {
            DEFAULT_BUFFER_SIZE
        }
        buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())
        muxRender.setOutputFormat(sampleType, format)
    }

    override fun stepPipeline(): Boolean {
        if (isFinished) {
            return false
        }
        // The extractor interleaves every selected track; when its current sample belongs to
        // another track, this step returns false and leaves the sample unread, so only that
        // track's transcoder reads and advances it.
        val sampleTrackIndex = extractor.sampleTrackIndex
        if (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex) {
            return false
        }
        buffer.clear()
        // A negative track index means the extractor has no samples left; -1 then marks the end of
        // this track without a read.
        val sampleSize = if (sampleTrackIndex < 0) -1 else extractor.readSampleData(buffer, 0)
        if (sampleSize < 0) {
            isFinished = true
            return true
        }
        // The extractor's sync flag becomes the codec key frame flag, so the muxer marks sync
        // samples.
        val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
            MediaCodec.BUFFER_FLAG_KEY_FRAME
        } else {
            0
        }
        bufferInfo.set(0, sampleSize, extractor.sampleTime, flags)
        muxRender.writeSampleData(sampleType, buffer, bufferInfo)
        writtenPresentationTimeUs = bufferInfo.presentationTimeUs
        extractor.advance()
        return true
    }

    override fun release() {
        // The extractor belongs to the engine; nothing else is held here.
    }

    companion object {
        /** Used when the track format gives no maximum sample size. */
        private const val DEFAULT_BUFFER_SIZE = 256 * 1024
    }
}
