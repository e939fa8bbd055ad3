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

/**
 * Decodes the video track to a Surface and encodes it again in [outputFormat] (which asks for
 * COLOR_FormatSurface): extractor → decoder → [DecoderOutputSurface] (OES texture) → GL draw
 * into [EncoderInputSurface] (the encoder's input Surface, at the output size) → encoder → muxer.
 * The encoder's output format must pass [VideoOutputValidation].
 */
internal class VideoTrackTranscoder(
    extractor: MediaExtractor,
    trackIndex: Int,
    outputFormat: MediaFormat,
    muxRender: MuxRender
) : CodecTrackTranscoder(
    extractor, trackIndex, outputFormat, muxRender,
    MuxRender.SAMPLE_TYPE_VIDEO, "video", { VideoOutputValidation.shared().validate(it) }
) {

    private var inputSurface: EncoderInputSurface? = null
    private var outputSurface: DecoderOutputSurface? = null

    override fun setup() {
        extractor.selectTrack(trackIndex)

        startEncoder { encoder ->
            val inputSurface = EncoderInputSurface(encoder.createInputSurface())
            this.inputSurface = inputSurface
            inputSurface.makeCurrent()
        }

        val inputFormat = extractor.getTrackFormat(trackIndex)
        if (inputFormat.containsKey(KEY_ROTATION)) {
            // The frames are drawn as decoded; the rotation goes to the muxer as an orientation hint.
            inputFormat.setInteger(KEY_ROTATION, 0)
        }
        val outputSurface = DecoderOutputSurface()
        this.outputSurface = outputSurface
        startDecoder(inputFormat, outputSurface.surface)
    }

    override fun drainDecoder(): Int {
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

    override fun releaseSurfaces() {
        outputSurface?.let { surface -> releaseQuietly { surface.release() } }
        outputSurface = null
        inputSurface?.let { surface -> releaseQuietly { surface.release() } }
        inputSurface = null
    }

    companion object {
        /** MediaFormat.KEY_ROTATION (API 23). */
        const val KEY_ROTATION = "rotation-degrees"
    }
}
