/*
 * Immutable record describing one media sample: its type, byte size, timestamp and flags.
 */
package qjh.liveauctionx.compress.model

data class SampleInfo(
    val sampleType: Int,
    val size: Int,
    val presentationTimeUs: Long,
    val flags: Int
)
