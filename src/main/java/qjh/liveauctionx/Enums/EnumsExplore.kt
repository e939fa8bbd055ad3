package qjh.liveauctionx.Enums

/**
 * Kinds of explore items, stored as "ty". The values are also the feed's RecyclerView view types,
 * so none is 0, which the feed keeps for items of no known kind.
 */
enum class EnumsExplore(val type: Int) {
    BUNDLES(1),
    LIVE_STREAM(2),
    ADVERTISEMENT(3),
    VERSION_0(4)
}
