package qjh.liveauctionx.Enums

/**
 * The device family written as "dev" on the user's profile document.
 */
enum class EnumsDevice(val type: Int) {
    ANDROID(1)
}
