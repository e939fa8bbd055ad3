package qjh.liveauctionx.Enums

/**
 * Categories of explore items. Advertisements carry category 0, which matches none of these.
 */
enum class EnumsProfessional(val type: Int) {
    MODEL(1)
}
