package qjh.liveauctionx.compress.compat

import android.annotation.TargetApi
import android.media.MediaCodec
import android.os.Build
import java.nio.ByteBuffer

/**
 * 获取MediaCodec Buffer实现 (API 21+): asks the codec for each buffer by index, so the codec
 * must be started and the index must be one it handed out and not yet took back.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class MediaCodecBufferImpV21(private val codec: MediaCodec) : MediaCodecBuffer {

    override fun getInputBuffer(index: Int): ByteBuffer {
        return codec.getInputBuffer(index) ?: throw IllegalStateException("no input buffer at index $index")
    }

    override fun getOutputBuffer(index: Int): ByteBuffer {
        return codec.getOutputBuffer(index) ?: throw IllegalStateException("no output buffer at index $index")
    }
}
