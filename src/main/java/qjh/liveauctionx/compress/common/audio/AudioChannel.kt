package qjh.liveauctionx.compress.common.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import qjh.liveauctionx.compress.compat.MediaCodecBufferCompat
import qjh.liveauctionx.compress.model.AudioBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.ArrayDeque

/**
 * [Channel] between a started audio [decoder] and a started audio [encoder]: decoded 16-bit PCM
 * buffers are queued, remixed to the encoder's channel count (copied as they are when the counts
 * match, down mixed by [DownMixAudioRemix] from stereo to mono) and fed to the encoder. What does
 * not fit in an encoder input buffer waits in an overflow buffer for the next one.
 *
 * The encoder's presentation times count the samples fed to it from the first decoded buffer's
 * time, so they grow steadily whatever times the decoder gives.
 */
class AudioChannel(
    private val decoder: MediaCodec,
    private val encoder: MediaCodec,
    private val encodeFormat: MediaFormat
) : Channel {

    private val emptyBuffers = ArrayDeque<AudioBuffer>()
    private val filledBuffers = ArrayDeque<AudioBuffer>()
    private val overflowBuffer = AudioBuffer()
    private val decoderBuffers = MediaCodecBufferCompat.newMediaCodecBuffer(decoder)
    private val encoderBuffers = MediaCodecBufferCompat.newMediaCodecBuffer(encoder)

    private var decodedFormat: MediaFormat? = null
    private var remix: AudioRemix? = null
    private var sampleRate = 0
    private var inputChannelCount = 0
    private var outputChannelCount = 0

    /** Time of the first decoded sample; null until one arrives. */
    private var firstPresentationTimeUs: Long? = null

    /** Interleaved samples (shorts) fed to the encoder so far. */
    private var writtenSamples = 0L

    override fun sampleToDurationUs(sampleCount: Int, sampleRate: Int, channelCount: Int): Long {
        return durationUs(sampleCount.toLong(), sampleRate, channelCount)
    }

    override fun actualDecodedFormat(decodedFormat: MediaFormat) {
        if (decodedFormat.containsKey(KEY_PCM_ENCODING) &&
            decodedFormat.getInteger(KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
        ) {
            throw IllegalArgumentException("only 16-bit PCM audio can be remixed")
        }
        val decodedSampleRate = decodedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        if (decodedSampleRate != encodeFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
            throw IllegalArgumentException("audio sample rate conversion is not supported")
        }
        val inputChannels = decodedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val outputChannels = encodeFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        remix = when {
            inputChannels == outputChannels -> null
            inputChannels == 2 && outputChannels == 1 -> DownMixAudioRemix.shared()
            else -> throw IllegalArgumentException("remixing $inputChannels to $outputChannels audio channels is not supported")
        }
        this.decodedFormat = decodedFormat
        sampleRate = decodedSampleRate
        inputChannelCount = inputChannels
        outputChannelCount = outputChannels
    }

    override fun drainDecoderBufferAndQueue(bufferIndex: Int, presentationTimeUs: Long) {
        if (decodedFormat == null) {
            throw IllegalStateException("decoded audio arrived before its format")
        }
        val data = if (bufferIndex == BUFFER_INDEX_END_OF_STREAM) {
            null
        } else {
            decoderBuffers.getOutputBuffer(bufferIndex)
        }
        val buffer = emptyBuffers.poll() ?: AudioBuffer()
        buffer.bufferIndex = bufferIndex
        buffer.presentationTimeUs = presentationTimeUs
        buffer.data = data?.order(ByteOrder.nativeOrder())?.asShortBuffer()
        if (data != null && firstPresentationTimeUs == null) {
            firstPresentationTimeUs = presentationTimeUs
        }
        filledBuffers.add(buffer)
    }

    override fun feedEncoder(timeoutUs: Long): Boolean {
        val hasOverflow = overflowBuffer.data?.hasRemaining() == true
        if (!hasOverflow && filledBuffers.isEmpty()) {
            return false
        }
        val encoderIndex = encoder.dequeueInputBuffer(timeoutUs)
        if (encoderIndex < 0) {
            return false
        }
        val encoderBuffer = encoderBuffers.getInputBuffer(encoderIndex)
        encoderBuffer.clear()
        val output = encoderBuffer.order(ByteOrder.nativeOrder()).asShortBuffer()

        if (hasOverflow) {
            val presentationTimeUs = drainOverflow(output)
            encoder.queueInputBuffer(encoderIndex, 0, output.position() * BYTES_PER_SHORT, presentationTimeUs, 0)
            return true
        }

        val input = filledBuffers.poll()!!
        if (input.bufferIndex == BUFFER_INDEX_END_OF_STREAM) {
            encoder.queueInputBuffer(encoderIndex, 0, 0, nextPresentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return true
        }
        val presentationTimeUs = remixAndOverflow(input, output)
        encoder.queueInputBuffer(encoderIndex, 0, output.position() * BYTES_PER_SHORT, presentationTimeUs, 0)
        decoder.releaseOutputBuffer(input.bufferIndex!!, false)
        input.data = null
        emptyBuffers.add(input)
        return true
    }

    /**
     * Remixes as much of [sourceBuffer] as fits in [output]; the rest is copied to the overflow
     * buffer.
     *
     * @return presentation time of the first sample written to [output]
     */
    override fun remixAndOverflow(sourceBuffer: AudioBuffer, output: ShortBuffer): Long {
        val presentationTimeUs = nextPresentationTimeUs()
        val input = sourceBuffer.data ?: return presentationTimeUs
        val fitting = output.remaining() / outputChannelCount * inputChannelCount
        if (input.remaining() > fitting) {
            val end = input.position() + fitting
            val overflow = overflowCapacity(input.remaining() - fitting)
            val rest = input.duplicate()
            rest.position(end)
            overflow.put(rest)
            overflow.flip()
            input.limit(end)
        }
        remix(input, output)
        return presentationTimeUs
    }

    /**
     * Remixes as much of the overflow buffer as fits in [buffer].
     *
     * @return presentation time of the first sample written to [buffer]
     */
    override fun drainOverflow(buffer: ShortBuffer): Long {
        val presentationTimeUs = nextPresentationTimeUs()
        val overflow = overflowBuffer.data ?: return presentationTimeUs
        val fitting = buffer.remaining() / outputChannelCount * inputChannelCount
        val limit = overflow.limit()
        if (overflow.remaining() > fitting) {
            overflow.limit(overflow.position() + fitting)
        }
        remix(overflow, buffer)
        overflow.limit(limit)
        return presentationTimeUs
    }

    /** Remixes all of [input] (which must fit) into [output] and counts what was written. */
    private fun remix(input: ShortBuffer, output: ShortBuffer) {
        val start = output.position()
        val remix = remix
        if (remix == null) {
            output.put(input)
        } else {
            remix.remix(input, output)
        }
        writtenSamples += output.position() - start
    }

    /** The overflow buffer, emptied and able to hold [size] shorts. */
    private fun overflowCapacity(size: Int): ShortBuffer {
        val current = overflowBuffer.data
        val overflow = if (current == null || current.capacity() < size) {
            ByteBuffer.allocateDirect(size * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer()
        } else {
            current
        }
        overflow.clear()
        overflowBuffer.data = overflow
        return overflow
    }

    private fun nextPresentationTimeUs(): Long {
        return (firstPresentationTimeUs ?: 0L) + durationUs(writtenSamples, sampleRate, outputChannelCount)
    }

    private fun durationUs(sampleCount: Long, sampleRate: Int, channelCount: Int): Long {
        if (sampleRate <= 0 || channelCount <= 0) {
            return 0L
        }
        return sampleCount / channelCount * MICROSECS_PER_SEC / sampleRate
    }

    companion object {
        /** Buffer index that marks the decoder's end of stream in the queue. */
        const val BUFFER_INDEX_END_OF_STREAM = -1

        private const val BYTES_PER_SHORT = 2
        private const val MICROSECS_PER_SEC = 1_000_000L

        /** MediaFormat.KEY_PCM_ENCODING, added in API 24. */
        private const val KEY_PCM_ENCODING = "pcm-encoding"
    }
}
