package qjh.liveauctionx.LiveStreaming

import qjh.liveauctionx.GroupChat.GroupChatModel

/**
 * What the group chat asks of the live room that hosts it.
 */
interface VideoActivityListener {
    /**
     * Pins the message for everyone in the room.
     */
    fun pin(chat_model: GroupChatModel)
}
