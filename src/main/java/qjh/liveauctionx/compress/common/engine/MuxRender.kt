package qjh.liveauctionx.compress.common.engine

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import qjh.liveauctionx.compress.model.SampleInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes the output tracks into [muxer]. A muxer starts only once every track is added, so the
 * samples that come before the last track's format is known are kept here and written when it
 * starts.
 */
internal class MuxRender(
    private val muxer: MediaMuxer,
    private val hasVideo: Boolean,
    private val hasAudio: Boolean
) {
    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null
    private var videoTrackIndex = -1
    private var audioTrackIndex = -1
    private var pendingData: ByteBuffer? = null
    private val pendingSamples = ArrayList<SampleInfo>()
    private var started = false

    /**
     * Records a track's output format; the muxer starts when every expected track has one.
     */
    fun setOutputFormat(sampleType: Int, format: MediaFormat) {
        when (sampleType) {
            SAMPLE_TYPE_VIDEO -> videoFormat = format
            SAMPLE_TYPE_AUDIO -> audioFormat = format
            else -> throw IllegalArgumentException("unknown sample type $sampleType")
        }
        if ((hasVideo && videoFormat == null) || (hasAudio && audioFormat == null)) {
            return
        }
        videoFormat?.let { videoTrackIndex = muxer.addTrack(it) }
        audioFormat?.let { audioTrackIndex = muxer.addTrack(it) }
        muxer.start()
        started = true

        val data = pendingData ?: ByteBuffer.allocate(0)
        data.flip()
        val bufferInfo = MediaCodec.BufferInfo()
        var offset = 0
        for (sample in pendingSamples) {
            bufferInfo.set(offset, sample.size, sample.presentationTimeUs, sample.flags)
            muxer.writeSampleData(trackIndexOf(sample.sampleType), data, bufferInfo)
            offset += sample.size
        }
        pendingSamples.clear()
        pendingData = null
    }

    /**
     * Writes the sample `byteBuf[offset, offset + size)` described by [bufferInfo], or keeps a copy
     * of it until the muxer starts.
     */
    fun writeSampleData(sampleType: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        if (started) {
            muxer.writeSampleData(trackIndexOf(sampleType), byteBuf, bufferInfo)
            return
        }
        val source = byteBuf.duplicate()
        source.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset)
        val data = ensurePendingCapacity(bufferInfo.size)
        data.put(source)
        pendingSamples.add(SampleInfo(sampleType, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags))
    }

    private fun trackIndexOf(sampleType: Int): Int = when (sampleType) {
        SAMPLE_TYPE_VIDEO -> videoTrackIndex
        SAMPLE_TYPE_AUDIO -> audioTrackIndex
        else -> throw IllegalArgumentException("unknown sample type $sampleType")
    }

    /** The pending buffer, grown (doubling) so that [size] more bytes fit. */
    private fun ensurePendingCapacity(size: Int): ByteBuffer {
        val current = pendingData
        if (current != null && current.remaining() >= size) {
            return current
        }
        var capacity = maxOf(current?.capacity() ?: 0, INITIAL_PENDING_CAPACITY)
        while (capacity - (current?.position() ?: 0) < size) {
            capacity *= 2
        }
        val grown = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder())
        if (current != null) {
            current.flip()
            grown.put(current)
        }
        pendingData = grown
        return grown
    }

    companion object {
        const val SAMPLE_TYPE_VIDEO = 0
        const val SAMPLE_TYPE_AUDIO = 1
        private const val INITIAL_PENDING_CAPACITY = 64 * 1024
    }
}
