/*
 * Serves codec buffers by index from input and output arrays fetched once, through the deprecated
 * array getters, when the object is built.
 */
package qjh.liveauctionx.compress.compat

import android.media.MediaCodec

import java.nio.ByteBuffer

/**
 * 获取MediaCodec Buffer实现
 *
 */
class MediaCodecBufferImp(codec: MediaCodec) : MediaCodecBuffer {
    /**
     * The codec must already be started when this object is constructed, or fetching these arrays
     * fails.
     */
    @Suppress("DEPRECATION")
    private val inputBuffers = codec.inputBuffers

    @Suppress("DEPRECATION")
    private val outputBuffers = codec.outputBuffers

    override fun getInputBuffer(index: Int): ByteBuffer {
        return inputBuffers[index]
    }

    override fun getOutputBuffer(index: Int): ByteBuffer {
        return outputBuffers[index]
    }
}
