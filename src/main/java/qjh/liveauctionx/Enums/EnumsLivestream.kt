package qjh.liveauctionx.Enums

/**
 * Kinds of live stream, passed as the "VIDEO_TYPE" extra.
 */
enum class EnumsLivestream(val type: Int) {
    CUSTOM(1)
}
