package qjh.liveauctionx.compress.common.audio

import android.media.MediaFormat
import qjh.liveauctionx.compress.model.AudioBuffer
import java.nio.ShortBuffer

/**
 * Channel is the class which controls the process of audio compression
 * operated by MediaCodec.
 */
interface Channel {

    /**
     * Get duration from sample count and sampleRate
     *
     * @param sampleCount sample count
     * @param sampleRate  sample rate
     * @param channelCount number of channels pr sample
     * @return duration in microseconds
     */
    fun sampleToDurationUs(sampleCount: Int, sampleRate: Int, channelCount: Int): Long

    /**
     * Drain the decoder output buffer at `bufferIndex` and queue its data.
     *
     * @param bufferIndex index of the decoder output buffer
     * @param presentationTimeUs presentation time of the buffer in microseconds
     */
    fun drainDecoderBufferAndQueue(bufferIndex: Int, presentationTimeUs: Long)

    /**
     * Set actual decoded format
     *
     * @param decodedFormat actual decoded MediaFormat
     */
    fun actualDecodedFormat(decodedFormat: MediaFormat)

    /**
     * Remix the decoded data and write it to encoder's buffer,
     * keeping what does not fit as overflow.
     *
     * @param sourceBuffer decoded audio buffer
     * @param output      encoder input buffer
     */
    fun remixAndOverflow(sourceBuffer: AudioBuffer, output: ShortBuffer): Long

    /**
     * Drain overflow remaining data and write to encoder's buffer.
     *
     * @param buffer encoder's input buffer
     */
    fun drainOverflow(buffer: ShortBuffer): Long

    /**
     * Write audio data to encoder.
     *
     * @param timeoutUs timeout
     */
    fun feedEncoder(timeoutUs: Long): Boolean
}
