/*
 * Rejects any output MediaFormat whose MIME is not AAC audio by throwing IllegalArgumentException,
 * and hands out one lazily created shared instance typed as Validation<MediaFormat>.
 */
package qjh.liveauctionx.compress.common.validation

import android.media.MediaFormat

/**
 * 音频输出格式验证
 *
 */
class AudioOutputValidation private constructor() : Validation<MediaFormat> {

    companion object {
        private var instance: Validation<MediaFormat>? = null

        @JvmStatic
        fun shared(): Validation<MediaFormat> {
            // The second null check inside the lock stops two first callers from both creating an
            // instance.
            instance ?: synchronized(this) {
                instance ?: AudioOutputValidation().also { instance = it }
            }
            return instance!!
        }
    }

    override fun validate(obj: MediaFormat) {
        val mime = obj.getString(MediaFormat.KEY_MIME)
        if (mime != MediaFormat.MIMETYPE_AUDIO_AAC) {
            throw IllegalArgumentException("invalid output mime: $mime")
        }
    }
}
