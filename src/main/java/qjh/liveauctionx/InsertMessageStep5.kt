package qjh.liveauctionx

import qjh.liveauctionx.Chats.Chats
import qjh.liveauctionx.Chats.ChatsDao
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Enums.EnumsObserver

suspend fun insertMessageStep5(
    addDate: Boolean,
    chatsDao: ChatsDao,
    uid: String,
    msg: String,
    milliseconds: Long,
    chat: Chats,
) {



    // Without addDate only chat is stored; uid, msg and milliseconds are then ignored.
    if (addDate)
        chatsDao.insert(
            Chats(
                0, uid, EnumsMsg.DATE.type, false, -1, msg, null, null, null,
                null, null, milliseconds, null, null, EnumsObserver.INSERT.type
            )
        )
    chatsDao.insert(chat)
}
