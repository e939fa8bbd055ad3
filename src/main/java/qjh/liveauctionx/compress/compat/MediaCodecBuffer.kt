/*
 * Gives access to a codec's input and output ByteBuffers by buffer index.
 */
package qjh.liveauctionx.compress.compat

import java.nio.ByteBuffer

/**
 * MediaCodec Buffer接口
 *
 */
interface MediaCodecBuffer {
    fun getInputBuffer(index: Int): ByteBuffer
    fun getOutputBuffer(index: Int): ByteBuffer
}
