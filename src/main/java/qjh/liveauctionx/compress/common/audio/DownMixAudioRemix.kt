package qjh.liveauctionx.compress.common.audio

import qjh.liveauctionx.compress.util.min
import java.nio.ShortBuffer

/**
 * Audio remix which down mix L/R channel into mono output.
 */
class DownMixAudioRemix private constructor() : AudioRemix {

    override fun remix(input: ShortBuffer, output: ShortBuffer) {
        // Down mix L/R channels
        val samples = min(input.remaining() / 2, output.remaining())
        // Each step reads one L/R pair and writes one mono short. For example, 10 input shorts and
        // 3 free output slots mix 3 pairs and leave 4 shorts in input.
        for (i in 0 until samples) {
            // Offsets signed samples into 0..65535 so the mix formulas work on unsigned values.
            val l = input.get() + SIGNED_SHORT_LIMIT
            val r = input.get() + SIGNED_SHORT_LIMIT

            // mixing running mono stream
            val mixedSample = if (l >= SIGNED_SHORT_LIMIT && r >= SIGNED_SHORT_LIMIT) {
                // If both samples are in the upper half, we add the two together and multiply
                // by two, subtracting their normalized product (in Long: it exceeds Int) and
                // 65536, so silence stays silent and only 65536 exceeds the max value.
                (l + r) * 2 - (l.toLong() * r / SIGNED_SHORT_LIMIT).toInt() - (UNSIGNED_SHORT_MAX + 1)
            } else {
                // Otherwise we multiply them together and normalize the result by dividing
                // by the maximum signed short value.
                (l * r) / SIGNED_SHORT_LIMIT
            }
            // Force clamp remixed result and convert back to signed short
            val remixedSample = if (mixedSample != UNSIGNED_SHORT_MAX + 1) mixedSample else UNSIGNED_SHORT_MAX
            // Shifts back to the signed range. For example, l = r = 16384 mixes to 8192, which is
            // written as -24576.
            output.put((remixedSample - SIGNED_SHORT_LIMIT).toShort())
        }
    }

    companion object {

        private const val SIGNED_SHORT_LIMIT = 32768
        private const val UNSIGNED_SHORT_MAX = 65535

        private var instance: AudioRemix? = null

        @JvmStatic
        fun shared(): AudioRemix = instance ?: synchronized(this) {
            instance ?: DownMixAudioRemix().also { instance = it }
        }
    }
}
