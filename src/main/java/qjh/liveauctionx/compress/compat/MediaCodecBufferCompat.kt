/*
 * Picks a MediaCodecBuffer implementation for a codec based on the running API level. The class
 * cannot be instantiated and only offers this factory.
 */
package qjh.liveauctionx.compress.compat

import android.media.MediaCodec
import android.os.Build

/**
 * 兼容低版本Android获取MediaCodec buffer
 *
 */
abstract class MediaCodecBufferCompat private constructor() {
    companion object {
        @JvmStatic
        fun newMediaCodecBuffer(codec: MediaCodec): MediaCodecBuffer {
            // API 21 (Lollipop) and above get the V21 implementation, and older devices get the
            // array-based one.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecBufferImpV21(codec)
            } else {
                MediaCodecBufferImp(codec)
            }
        }
    }
}
