package qjh.liveauctionx.compress.util

import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * Reads the codec specific data of an AVC (H.264) format.
 */
object AvcCsd {

    private const val NAL_TYPE_SPS = 7

    /**
     * The SPS NAL unit held in `csd-0` (Annex B: a 3 or 4 byte start code before each NAL unit),
     * with its start code stripped. The returned buffer starts at the NAL header byte and ends
     * before the next start code, if any; `csd-0` itself is left untouched.
     *
     * @throws IllegalArgumentException when `csd-0` is missing, does not start with a start code,
     * or does not begin with an SPS NAL unit
     */
    @JvmStatic
    fun spsBuffer(format: MediaFormat): ByteBuffer {
        val csd = format.getByteBuffer("csd-0")?.duplicate()
            ?: throw IllegalArgumentException("csd-0 is missing")
        val start = csd.position()
        val nalStart = start + startCodeLength(csd, start)
        if (nalStart == start || nalStart >= csd.limit()) {
            throw IllegalArgumentException("csd-0 does not start with a NAL start code")
        }
        if (csd.get(nalStart).toInt() and 0x1F != NAL_TYPE_SPS) {
            throw IllegalArgumentException("csd-0 does not start with an SPS NAL unit")
        }
        var nalEnd = csd.limit()
        for (i in nalStart + 1 until csd.limit()) {
            if (startCodeLength(csd, i) > 0) {
                nalEnd = i
                break
            }
        }
        csd.limit(nalEnd).position(nalStart)
        return csd.slice()
    }

    /** 4 for `00 00 00 01` at [index], 3 for `00 00 01`, otherwise 0. */
    private fun startCodeLength(buffer: ByteBuffer, index: Int): Int {
        fun byteAt(i: Int): Int = if (i < buffer.limit()) buffer.get(i).toInt() and 0xFF else -1
        return when {
            byteAt(index) == 0 && byteAt(index + 1) == 0 && byteAt(index + 2) == 1 -> 3
            byteAt(index) == 0 && byteAt(index + 1) == 0 && byteAt(index + 2) == 0 && byteAt(index + 3) == 1 -> 4
            else -> 0
        }
    }
}
