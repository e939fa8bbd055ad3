/*
 * Holds one chat message's fields; only send_index can change after construction.
 */
package qjh.liveauctionx.GroupChat

class GroupChatModel(val type: Int, val uid: String, val msg: String, val reply: String?, var send_index: Int, val isMine: Boolean, val name: String?, val username: String?, val time_stamp: Long)
