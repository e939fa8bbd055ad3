/*
 * Connects the UI to the Conversation table: construction opens the shared database, wraps its DAO
 * in a ConversationRepository and republishes the repository's observable list. insert and
 * getUnreads call the repository directly on the caller's thread. delete, block toggling,
 * notification reset and message clearing are launched in viewModelScope, so they are cancelled
 * when the ViewModel is cleared.
 */
package qjh.liveauctionx.Conversation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ConversationViewModel(application: Application): AndroidViewModel(application) {
    val repository: ConversationRepository
    val allConversation: LiveData<List<Conversation>>

    init {
        val conversationDao = ConversationRoomDatabase.getDatabase(application).conversationDao()
        repository = ConversationRepository(conversationDao)
        allConversation = repository.allConversations
    }

    fun insert(conversation: Conversation){
        repository.insert(conversation)
    }

    /**
     * Returns whatever the repository reports, passing a null result straight through to the
     * caller.
     */
    fun getUnreads(): Int? {
        return repository.getUnreads()
    }

    suspend fun delete(conversation: Conversation): Job = viewModelScope.launch {
        repository.delete(conversation)
    }

    fun updateIsBlock(uid: String, isBlock: Boolean) = viewModelScope.launch {
        repository.updateIsBlock(uid, isBlock)
    }

    suspend fun resetNotification(uid: String): Job = viewModelScope.launch {
        repository.resetNotification(uid)
    }

    suspend fun clearLatestMessage(uid: String): Job = viewModelScope.launch {
        repository.clearLatestMessage(uid)
    }
}
