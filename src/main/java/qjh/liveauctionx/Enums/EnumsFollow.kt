package qjh.liveauctionx.Enums

/**
 * Which follow list to show: the users following someone, or the users someone follows.
 */
enum class EnumsFollow(val type: Int) {
    FOLLOWERS(1),
    FOLLOWING(2)
}
