package qjh.liveauctionx

/**
 * What a chat list does when a row is swiped: show the reply bar for the row at position.
 */
interface SwipeControllerActions {
    fun showReplyUI(position: Int)
}
