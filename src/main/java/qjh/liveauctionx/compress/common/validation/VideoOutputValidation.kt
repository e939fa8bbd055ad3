/*
 * Accepts an output MediaFormat only if its MIME is AVC and the profile_idc read from its SPS
 * codec-specific data is Baseline. Each failed check throws IllegalArgumentException, and callers
 * use one lazily created shared instance.
 */
package qjh.liveauctionx.compress.common.validation

import android.media.MediaFormat
import qjh.liveauctionx.compress.util.AvcCsd
import qjh.liveauctionx.compress.util.AvcSps

/**
 * 视频输出格式系验证
 *
 */
class VideoOutputValidation private constructor() : Validation<MediaFormat> {

    companion object {
        /**
         * This is the H.264 profile_idc for Baseline, so Main (77) or High (100) output fails
         * validation.
         */
        private const val PROFILE_IDC_BASELINE = 66.toByte()

        private var instance: Validation<MediaFormat>? = null

        @JvmStatic
        fun shared(): Validation<MediaFormat> {
            instance ?: synchronized(this) {
                instance ?: VideoOutputValidation().also { instance = it }
            }
            return instance!!
        }
    }

    override fun validate(obj: MediaFormat) {
        val mime = obj.getString(MediaFormat.KEY_MIME)
        if (mime != MediaFormat.MIMETYPE_VIDEO_AVC) {
            throw IllegalArgumentException("invalid output mime: $mime")
        }

        // The MIME check runs first, so the SPS is only parsed from AVC formats.
        val spsBuffer = AvcCsd.spsBuffer(obj)
        val profileIdc = AvcSps.profileIdc(spsBuffer)
        if (profileIdc != PROFILE_IDC_BASELINE) {
            throw IllegalArgumentException("invalid AVC profile: ${profileIdc.toInt()}")
        }
    }
}
