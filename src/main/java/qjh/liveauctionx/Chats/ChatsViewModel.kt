package qjh.liveauctionx.Chats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

/**
 * The chat with one user. The database allows main-thread queries, so the writes run on the
 * caller's thread.
 */
class ChatsViewModel(application: Application, uid: String): AndroidViewModel(application) {
    private val chatsDao: ChatsDao = ChatsRoomDatabase.getDatabase(application).chatsDao()
    val allChats: LiveData<List<Chats>> = chatsDao.getChats(uid)

    /**
     * Returns the new row's id.
     */
    fun insert(chat: Chats): Long {
        return chatsDao.insert(chat)
    }

    fun delete(chat: Chats) {
        chatsDao.delete(chat)
    }

    fun update(sendIndex: Int, observer: Int, id: Long) {
        chatsDao.update(sendIndex, observer, id)
    }
}
