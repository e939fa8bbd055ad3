package qjh.liveauctionx

import qjh.liveauctionx.Chats.Chats
import qjh.liveauctionx.Chats.ChatsDao
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Enums.EnumsObserver

suspend fun insertMessage(
    addDate: Boolean, chatsDao: ChatsDao, uid: String, msg: String,
    milliseconds: Long, chat: Chats
) {

    // When addDate is true, a DATE row holding msg and milliseconds is inserted before the chat
    // row. uid, msg and milliseconds feed only the DATE row; chat is inserted as passed, whatever
    // addDate is. Both inserts run in sequence in this suspend call.
    if (addDate)
        chatsDao.insert(
            Chats(
                0, uid, EnumsMsg.DATE.type, false, -1, msg, null, null, null,
                null, null, milliseconds, null, null, EnumsObserver.INSERT.type
            )
        )
    chatsDao.insert(chat)
}
