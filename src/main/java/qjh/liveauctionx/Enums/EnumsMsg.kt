package qjh.liveauctionx.Enums

/**
 * Kinds of chat rows and inbox documents. The value is stored in Room and written to Firestore as
 * "ty"; KICK_AUDIENCE is the "trinum" of a TRIGGER document.
 */
enum class EnumsMsg(val type: Int) {
    DATE(1),
    MSG(2),
    TRIGGER(3),
    KICK_AUDIENCE(4)
}
