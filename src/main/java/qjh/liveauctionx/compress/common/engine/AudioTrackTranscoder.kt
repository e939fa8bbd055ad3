package qjh.liveauctionx.compress.common.engine

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import qjh.liveauctionx.compress.common.audio.AudioChannel
import qjh.liveauctionx.compress.common.audio.Channel
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_CONSUMED
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_NONE
import qjh.liveauctionx.compress.common.engine.TrackTranscoder.Companion.DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
import qjh.liveauctionx.compress.common.validation.AudioOutputValidation
import qjh.liveauctionx.compress.compat.MediaCodecBuffer
import qjh.liveauctionx.compress.compat.MediaCodecBufferCompat

/**
 * Decodes the audio track and encodes it again in [outputFormat]: extractor → decoder →
 * [AudioChannel] (remix) → encoder → muxer. The encoder's output format must pass
 * [AudioOutputValidation].
 */
internal class AudioTrackTranscoder(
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
    private lateinit var decoderBuffers: MediaCodecBuffer
    private lateinit var encoderBuffers: MediaCodecBuffer
    private lateinit var channel: Channel
    private var actualOutputFormat: MediaFormat? = null
    private var isExtractorEOS = false
    private var isDecoderEOS = false

    override var isFinished = false
        private set

    override var writtenPresentationTimeUs = 0L
        private set

    override fun setup() {
        extractor.selectTrack(trackIndex)
        val inputFormat = extractor.getTrackFormat(trackIndex)

        val encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME)!!)
        this.encoder = encoder
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()
        encoderStarted = true
        encoderBuffers = MediaCodecBufferCompat.newMediaCodecBuffer(encoder)

        val decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
        this.decoder = decoder
        decoder.configure(inputFormat, null, null, 0)
        decoder.start()
        decoderStarted = true
        decoderBuffers = MediaCodecBufferCompat.newMediaCodecBuffer(decoder)

        channel = AudioChannel(decoder, encoder, outputFormat)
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
        while (channel.encoder(0)) {
            busy = true
        }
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
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                channel.actualDecodedFormat(decoder.outputFormat)
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        val endOfStream = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        if (bufferInfo.size > 0) {
            // The channel releases the buffer once its samples reach the encoder.
            channel.drainDecoderBufferAndQueue(result, bufferInfo.presentationTimeUs)
        } else {
            decoder.releaseOutputBuffer(result, false)
        }
        if (endOfStream) {
            isDecoderEOS = true
            channel.drainDecoderBufferAndQueue(AudioChannel.BUFFER_INDEX_END_OF_STREAM, 0)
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
                    throw IllegalStateException("audio output format changed twice")
                }
                val format = encoder.outputFormat
                AudioOutputValidation.shared().validate(format)
                actualOutputFormat = format
                muxRender.setOutputFormat(MuxRender.SAMPLE_TYPE_AUDIO, format)
                return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
            }
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        if (actualOutputFormat == null) {
            throw IllegalStateException("audio encoder gave data before its output format")
        }
        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            // The codec config is already in the output format.
            encoder.releaseOutputBuffer(result, false)
            return DRAIN_STATE_SHOULD_RETRY_IMMEDIATELY
        }
        if (bufferInfo.size > 0) {
            muxRender.writeSampleData(MuxRender.SAMPLE_TYPE_AUDIO, encoderBuffers.getOutputBuffer(result), bufferInfo)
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
        encoder?.let { codec ->
            if (encoderStarted) releaseQuietly { codec.stop() }
            releaseQuietly { codec.release() }
        }
        encoder = null
    }
}
