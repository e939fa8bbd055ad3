package qjh.liveauctionx.compress.common.audio

import java.nio.ShortBuffer

/**
 * Remix audio.
 */
interface AudioRemix {

    /**
     * Remix the audio buffer in `input` and store it in `output`.
     *
     * @param input  `ShortBuffer` containing interleaved input audio data
     * @param output `ShortBuffer` to store output audio data
     */
    fun remix(input: ShortBuffer, output: ShortBuffer)
}
