package qjh.liveauctionx.compress.common.engine

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_CONSUMED
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_NONE
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
import qjh.liveauctionx.compress.compat.MediaCodecBuffer
import qjh.liveauctionx.compress.compat.MediaCodecBufferCompat

/**
 * What the decoding and re-encoding tracks share: extractor → decoder → ([drainDecoder], per
 * track) → encoder → muxer. The encoder's output format goes to the muxer as [sampleType] once
 * [validateOutputFormat] accepts it; [trackName] ("audio"/"video") names the track in errors.
 */
internal abstract class CodecTrackTranscoder(
    protected val extractor: MediaExtractor,
    protected val trackIndex: Int,
    protected val outputFormat: MediaFormat,
    private val muxRender: MuxRender,
    private val sampleType: Int,
    private val trackName: String,
    private val validateOutputFormat: (MediaFormat) -> Unit
) : TrackTranscoder {

    protected val bufferInfo = MediaCodec.BufferInfo()
    protected var decoder: MediaCodec? = null
        private set
    protected var encoder: MediaCodec? = null
        private set
    private var decoderStarted = false
    private var encoderStarted = false
    private lateinit var decoderBuffers: MediaCodecBuffer
    private lateinit var encoderBuffers: MediaCodecBuffer
    private var actualOutputFormat: MediaFormat? = null
    private var isExtractorEOS = false
    protected var isDecoderEOS = false

    final override var isFinished = false
        private set

    final override var writtenPresentationTimeUs = 0L
        private set

    /** Creates, configures and starts the encoder; [beforeStart] runs between configure and start. */
    protected fun startEncoder(beforeStart: (MediaCodec) -> Unit = {}): MediaCodec {
        val encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME)!!)
        this.encoder = encoder
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        beforeStart(encoder)
        encoder.start()
        encoderStarted = true
        encoderBuffers = MediaCodecBufferCompat.newMediaCodecBuffer(encoder)
        return encoder
    }

    protected fun startDecoder(inputFormat: MediaFormat, surface: Surface?): MediaCodec {
        val decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
        this.decoder = decoder
        decoder.configure(inputFormat, surface, null, 0)
        decoder.start()
        decoderStarted = true
        decoderBuffers = MediaCodecBufferCompat.newMediaCodecBuffer(decoder)
        return decoder
    }

    override fun stepPipeline(): Boolean {
        if (isFinished) {
            return false
        }
        var busy = false
        while (drainEncoder() != DRAIN_STATE_NONE) {
            busy = true
        }
        do {
            val status = drainDecoder()
            if (status != DRAIN_STATE_NONE) {
                busy = true
            }
        } while (status == DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY)
        while (feedEncoder()) {
            busy = true
        }
        while (drainExtractor() != DRAIN_STATE_NONE) {
            busy = true
        }
        return busy
    }

    /** Hands the decoder's output on towards the encoder. */
    protected abstract fun drainDecoder(): Int

    /** Moves one more piece of decoded data into the encoder; false when nothing moved. */
    protected open fun feedEncoder(): Boolean = false

    private fun drainExtractor(): Int {
        if (isExtractorEOS) {
            return DRAIN_STATE_NONE
        }
        val sampleTrackIndex = extractor.sampleTrackIndex
        if (sampleTrackIndex >= 0 && sampleTrackIndex != trackIndex) {
            return DRAIN_STATE_NONE
        }
        val decoder = decoder!!
        val index = decoder.dequeueInputBuffer(0)
        if (index < 0) {
            return DRAIN_STATE_NONE
        }
        val buffer = decoderBuffers.getInputBuffer(index)
        buffer.clear()
        val sampleSize = if (sampleTrackIndex < 0) -1 else extractor.readSampleData(buffer, 0)
        if (sampleSize < 0) {
            isExtractorEOS = true
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return DRAIN_STATE_NONE
        }
        decoder.queueInputBuffer(index, 0, sampleSize, extractor.sampleTime, 0)
        extractor.advance()
        return DRAIN_STATE_CONSUMED
    }

    private fun drainEncoder(): Int {
        val encoder = encoder!!
        val result = encoder.dequeueOutputBuffer(bufferInfo, 0)
        when (result) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> return DRAIN_STATE_NONE
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                if (actualOutputFormat != null) {
                    throw IllegalStateException("$trackName output format changed twice")
                }
                val format = encoder.outputFormat
                validateOutputFormat(format)
                actualOutputFormat = format
                muxRender.setOutputFormat(sampleType, format)
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        if (actualOutputFormat == null) {
            throw IllegalStateException("$trackName encoder gave data before its output format")
        }
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            // The codec config (for video SPS and PPS: csd-0, csd-1) is already in the output format.
            encoder.releaseOutputBuffer(result, false)
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        if (bufferInfo.size > 0) {
            muxRender.writeSampleData(sampleType, encoderBuffers.getOutputBuffer(result), bufferInfo)
            writtenPresentationTimeUs = bufferInfo.presentationTimeUs
        }
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            isFinished = true
        }
        encoder.releaseOutputBuffer(result, false)
        return if (isFinished) DRAIN_STATE_NONE else DRAIN_STATE_CONSUMED
    }

    override fun release() {
        decoder?.let { codec ->
            if (decoderStarted) releaseQuietly { codec.stop() }
            releaseQuietly { codec.release() }
        }
        decoder = null
        releaseSurfaces()
        encoder?.let { codec ->
            if (encoderStarted) releaseQuietly { codec.stop() }
            releaseQuietly { codec.release() }
        }
        encoder = null
    }

    /** Frees what the track holds besides its codecs; runs after the decoder's release, before the encoder's. */
    protected open fun releaseSurfaces() {}
}
