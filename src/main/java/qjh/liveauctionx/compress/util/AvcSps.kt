package qjh.liveauctionx.compress.util

import java.nio.ByteBuffer

/**
 * Reads fields of an H.264 sequence parameter set.
 */
object AvcSps {

    private const val NAL_TYPE_SPS = 7

    /**
     * The `profile_idc` of [sps], an SPS NAL unit without start code as [AvcCsd.spsBuffer] returns
     * it: the byte after the NAL header (66 Baseline, 77 Main, 100 High). The buffer's position is
     * not moved.
     *
     * @throws IllegalArgumentException when [sps] is shorter than two bytes or is not an SPS NAL unit
     */
    @JvmStatic
    fun profileIdc(sps: ByteBuffer): Byte {
        val start = sps.position()
        if (sps.limit() - start < 2) {
            throw IllegalArgumentException("SPS is too short")
        }
        if (sps.get(start).toInt() and 0x1F != NAL_TYPE_SPS) {
            throw IllegalArgumentException("not an SPS NAL unit")
        }
        return sps.get(start + 1)
    }
}
