package qjh.liveauctionx.Enums

/**
 * States of a payment document ("ty"): created by the payer, given a client secret by the
 * server, then paid or failed.
 */
enum class EnumsLivestreamPayment(val type: Int) {
    PENDING(1),
    CLIENT_SECRET_CREATED(2),
    PAID(3),
    FAIL(4)
}
