package qjh.liveauctionx.Chats

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ChatsDao {

    /**
     * Returns the new row id; a row passed with id 0 gets a generated one.
     */
    @Insert
    fun insert(chat: Chats): Long

    @Delete
    fun delete(chat: Chats)

    /**
     * Drops every stored row of the chat with uid.
     */
    @Query("DELETE FROM Chats WHERE userid = :uid")
    fun clear(uid: String)

    @Query("UPDATE Chats SET sendIndex = :sendIndex, observer = :observer WHERE id = :id")
    fun update(sendIndex: Int, observer: Int, id: Long)

    /**
     * Oldest first. A DATE row shares its message's time and is inserted just before it, so the id
     * keeps it above the message.
     */
    @Query("SELECT * FROM Chats WHERE userid = :uid ORDER BY timeStamp ASC, id ASC")
    fun getChats(uid: String): LiveData<List<Chats>>

    /**
     * The newest row of the chat with uid, or null when there is none.
     */
    @Query("SELECT * FROM Chats WHERE userid = :uid ORDER BY timeStamp DESC, id DESC LIMIT 1")
    fun getLastChat(uid: String): Chats?
}
