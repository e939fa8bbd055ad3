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

/**
 * Decodes the audio track and encodes it again in [outputFormat]: extractor → decoder →
 * [AudioChannel] (remix) → encoder → muxer. The encoder's output format must pass
 * [AudioOutputValidation].
 */
internal class AudioTrackTranscoder(
    extractor: MediaExtractor,
    trackIndex: Int,
    outputFormat: MediaFormat,
    muxRender: MuxRender
) : CodecTrackTranscoder(
    extractor, trackIndex, outputFormat, muxRender,
    MuxRender.SAMPLE_TYPE_AUDIO, "audio", { AudioOutputValidation.shared().validate(it) }
) {

    private lateinit var channel: Channel

    override fun setup() {
        extractor.selectTrack(trackIndex)
        val inputFormat = extractor.getTrackFormat(trackIndex)

        val encoder = startEncoder()
        val decoder = startDecoder(inputFormat, null)

        channel = AudioChannel(decoder, encoder, outputFormat)
    }

    override fun feedEncoder(): Boolean = channel.feedEncoder(0)

    override fun drainDecoder(): Int {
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
}
