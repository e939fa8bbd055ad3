package qjh.liveauctionx

/**
 * Implemented by MainActivity so that its tabs can change the bottom navigation badges.
 * chatDelta is added to the unread chats count and scheduleDelta to the schedule payment count;
 * a null leaves that count as stored and only redraws its badge.
 */
interface MainActivityListener {
    fun updateMainNav(chatDelta: Int?, scheduleDelta: Int? = null)
}
