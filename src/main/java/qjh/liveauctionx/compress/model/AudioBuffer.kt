/*
 * Mutable holder pairing a codec buffer index and timestamp with 16-bit PCM samples.
 */
package qjh.liveauctionx.compress.model

import java.nio.ShortBuffer

/**
 * 音频Buffer
 *
 */
class AudioBuffer {
    var bufferIndex: Int? = null
    var presentationTimeUs: Long? = null
    var data: ShortBuffer? = null
}
