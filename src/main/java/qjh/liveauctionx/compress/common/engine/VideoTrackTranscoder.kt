package qjh.liveauctionx.compress.common.engine

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_CONSUMED
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_NONE
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
import qjh.liveauctionx.compress.common.engine.gl.DecoderOutputSurface
import qjh.liveauctionx.compress.common.engine.gl.EncoderInputSurface
import qjh.liveauctionx.compress.common.validation.VideoOutputValidation
import qjh.liveauctionx.compress.compat.MediaCodecBuffer
import qjh.liveauctionx.compress.compat.MediaCodecBufferCompat

/**
 * Decodes the video track to a Surface and encodes it again in [outputFormat] (which asks for
 * COLOR_FormatSurface): extractor → decoder → [DecoderOutputSurface] (OES texture) → GL draw
 * into [EncoderInputSurface] (the encoder's input Surface, at the output size) → encoder → muxer.
 * The encoder's output format must pass [VideoOutputValidation].
 */
internal class VideoTrackTranscoder(
    private val extractor: MediaExtractor,
    private val trackIndex: Int,
    private val outputFormat: MediaFormat,
    private val muxRender: MuxRender
) : TrackTranscoder {

    private val bufferInfo = MediaCodec.BufferInfo()
    private var decoder: MediaCodec? = null
    private var encoder: MediaCodec? = null
    private var decoderStarted = false
    private var encoderStarted = false
    private var inputSurface: EncoderInputSurface? = null
    private var outputSurface: DecoderOutputSurface? = null
    private lateinit var decoderBuffers: MediaCodecBuffer
    private lateinit var encoderBuffers: MediaCodecBuffer
    private var actualOutputFormat: MediaFormat? = null
    private var isExtractorEOS = false
    private var isDecoderEOS = false

    override var isFinished = false
        private set

    override var writtenPresentationTimeUs = 0L
        private set

    override fun setup() {
        extractor.selectTrack(trackIndex)

        val encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME)!!)
        this.encoder = encoder
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        val inputSurface = EncoderInputSurface(encoder.createInputSurface())
        this.inputSurface = inputSurface
        inputSurface.makeCurrent()
        encoder.start()
        encoderStarted = true
        encoderBuffers = MediaCodecBufferCompat.newMediaCodecBuffer(encoder)

        val inputFormat = extractor.getTrackFormat(trackIndex)
        if (inputFormat.containsKey(KEY_ROTATION_DEGREES)) {
            // The frames are drawn as decoded; the rotation goes to the muxer as an orientation hint.
            inputFormat.setInteger(KEY_ROTATION_DEGREES, 0)
        }
        val outputSurface = DecoderOutputSurface()
        this.outputSurface = outputSurface
        val decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
        this.decoder = decoder
        decoder.configure(inputFormat, outputSurface.surface, null, 0)
        decoder.start()
        decoderStarted = true
        decoderBuffers = MediaCodecBufferCompat.newMediaCodecBuffer(decoder)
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
        while (drainExtractor() != DRAIN_STATE_NONE) {
            busy = true
        }
        return busy
    }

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

    private fun drainDecoder(): Int {
        if (isDecoderEOS) {
            return DRAIN_STATE_NONE
        }
        val decoder = decoder!!
        val result = decoder.dequeueOutputBuffer(bufferInfo, 0)
        when (result) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> return DRAIN_STATE_NONE
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED,
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        val render = bufferInfo.size > 0
        // Rendering hands the frame to the SurfaceTexture; it is then drawn into the encoder's
        // input surface with the same presentation time.
        decoder.releaseOutputBuffer(result, render)
        if (render) {
            val outputSurface = outputSurface!!
            val inputSurface = inputSurface!!
            outputSurface.awaitNewImage()
            outputSurface.drawImage()
            inputSurface.setPresentationTime(bufferInfo.presentationTimeUs * 1000)
            inputSurface.swapBuffers()
        }
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            isDecoderEOS = true
            encoder!!.signalEndOfInputStream()
        }
        return DRAIN_STATE_CONSUMED
    }

    private fun drainEncoder(): Int {
        val encoder = encoder!!
        val result = encoder.dequeueOutputBuffer(bufferInfo, 0)
        when (result) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> return DRAIN_STATE_NONE
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                if (actualOutputFormat != null) {
                    throw IllegalStateException("video output format changed twice")
                }
                val format = encoder.outputFormat
                VideoOutputValidation.shared().validate(format)
                actualOutputFormat = format
                muxRender.setOutputFormat(MuxRender.SAMPLE_TYPE_VIDEO, format)
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        if (actualOutputFormat == null) {
            throw IllegalStateException("video encoder gave data before its output format")
        }
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            // SPS and PPS are already in the output format (csd-0, csd-1).
            encoder.releaseOutputBuffer(result, false)
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        if (bufferInfo.size > 0) {
            muxRender.writeSampleData(MuxRender.SAMPLE_TYPE_VIDEO, encoderBuffers.getOutputBuffer(result), bufferInfo)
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
        outputSurface?.let { surface -> releaseQuietly { surface.release() } }
        outputSurface = null
        inputSurface?.let { surface -> releaseQuietly { surface.release() } }
        inputSurface = null
        encoder?.let { codec ->
            if (encoderStarted) releaseQuietly { codec.stop() }
            releaseQuietly { codec.release() }
        }
        encoder = null
    }

    companion object {
        /** MediaFormat.KEY_ROTATION (API 23). */
        const val KEY_ROTATION_DEGREES = "rotation-degrees"
    }
}
