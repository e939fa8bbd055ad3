/*
 * Lets ViewModelProvider build a ChatsViewModel that takes a uid. Asking it for any other
 * ViewModel class throws IllegalArgumentException.
 */
package qjh.liveauctionx.Chats

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds a ChatsViewModel for the chat with uid.
 */
class MyViewModelFactory(private val application: Application, private val uid: String): ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ChatsViewModel::class.java)) {
            return ChatsViewModel(application, uid) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
