/*
 * Room queries on the conversation table: a replace-on-conflict insert, reads by uid, a live list,
 * an unread total, and updates to one column of the row with a given uid.
 */
package qjh.liveauctionx.Conversation

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ConversationDao {

    /**
     * Inserting a uid that is already stored replaces that conversation.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(conversation: Conversation)

    /**
     * Returns null when no conversation has this uid.
     */
    @Query("SELECT * FROM Conversation WHERE userid = :uid")
    fun getConversation(uid: String): Conversation?

    /**
     * Newest first.
     */
    @Query("SELECT * FROM Conversation ORDER BY timeStamp DESC")
    fun getAllConversations(): LiveData<List<Conversation>>

    /**
     * The unread count over all conversations; null when none is stored.
     */
    @Query("SELECT SUM(notification) FROM Conversation")
    fun getUnreads(): Int?

    @Delete
    fun delete(conversation: Conversation)

    /**
     * This and the updates below do nothing when no row has the uid.
     */
    @Query("UPDATE Conversation SET isBlock = :isBlock WHERE userid = :uid")
    fun updateIsBlock(uid: String, isBlock: Boolean)

    /**
     * Marks the conversation read, so getUnreads drops by its old count.
     */
    @Query("UPDATE Conversation SET notification = 0 WHERE userid = :uid")
    fun resetNotification(uid: String)

    @Query("UPDATE Conversation SET lastestMsg = NULL WHERE userid = :uid")
    fun clearLatestMessage(uid: String)
}
