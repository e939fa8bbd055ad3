package qjh.liveauctionx

import qjh.liveauctionx.Chats.Chats
import qjh.liveauctionx.Chats.ChatsDao
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Enums.EnumsObserver

suspend fun insertMessageStep2(
    addDate: Boolean,
    chatsDao: ChatsDao,
    uid: String,
    msg: String,
    milliseconds: Long,
    chat: Chats,
) {

    // When addDate is true, the DATE row carrying msg and milliseconds goes in before chat.
    if (addDate)
        chatsDao.insert(
            Chats(
                0, uid, EnumsMsg.DATE.type, false, -1, msg, null, null, null,
                null, null, milliseconds, null, null, EnumsObserver.INSERT.type
            )
        )
    chatsDao.insert(chat)
}
