package qjh.liveauctionx.Enums

/**
 * Ranks by points. Each rank starts at its points and ends where the next one starts, so the
 * values must rise in declaration order.
 */
enum class EnumsRank(val points: Int) {
    VIP(100),
    BOSS(500),
    YOLO(1000),
    BALLER(5000),
    CRAZY_RICH_ASIAN(10000)
}
