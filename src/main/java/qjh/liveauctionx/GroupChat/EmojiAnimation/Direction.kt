package qjh.liveauctionx.GroupChat.EmojiAnimation

/**
 * The side of the holder an animated image starts from or flies to.
 */
enum class Direction {
    TOP, BOTTOM
}
