package qjh.liveauctionx.Enums

/**
 * The last change made to a stored chat row: inserted, or its send state updated.
 */
enum class EnumsObserver(val type: Int) {
    INSERT(1),
    UPDATE(2)
}
