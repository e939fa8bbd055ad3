package qjh.liveauctionx.Enums

/**
 * Conversation kinds, stored locally and as "ty" of USERS/{uid}/CONVO documents.
 */
enum class EnumsConversation(val type: Int) {
    NORMAL(1)
}
