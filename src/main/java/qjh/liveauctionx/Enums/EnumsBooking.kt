package qjh.liveauctionx.Enums

/**
 * States of a SCHEDULE booking document ("ty"). awaiting_payment asks the buyer ("ouid") to pay
 * with the document's client secret; a checkout left unpaid sets it back to accepted.
 */
enum class EnumsBooking(val type: Int) {
    accepted(1),
    awaiting_payment(2)
}
