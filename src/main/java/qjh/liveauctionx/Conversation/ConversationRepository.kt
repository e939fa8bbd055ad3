package qjh.liveauctionx.Conversation

import androidx.lifecycle.LiveData

/**
 * The conversations table for ConversationViewModel. The database allows main-thread queries, so
 * every call runs on the caller's thread.
 */
class ConversationRepository(private val conversationDao: ConversationDao) {

    val allConversations: LiveData<List<Conversation>> = conversationDao.getAllConversations()

    fun insert(conversation: Conversation) {
        conversationDao.insert(conversation)
    }

    fun getUnreads(): Int? {
        return conversationDao.getUnreads()
    }

    fun delete(conversation: Conversation) {
        conversationDao.delete(conversation)
    }

    fun updateIsBlock(uid: String, isBlock: Boolean) {
        conversationDao.updateIsBlock(uid, isBlock)
    }

    fun resetNotification(uid: String) {
        conversationDao.resetNotification(uid)
    }

    fun clearLatestMessage(uid: String) {
        conversationDao.clearLatestMessage(uid)
    }
}
