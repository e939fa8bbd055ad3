package qjh.liveauctionx.Conversation

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import qjh.liveauctionx.Database.DBContract.ConversationEntry

/**
 * One private conversation, keyed by the other user's uid. notification is its unread count and
 * isBlock tells whether that user has blocked the signed-in user. latest_msg is null when there is
 * nothing to show (a cleared history). time_stamp is in milliseconds since the epoch.
 */
@Entity(tableName = ConversationEntry.TABLE_NAME)
data class Conversation(
    @PrimaryKey
    @ColumnInfo(name = ConversationEntry.COLUMN_USER_ID)
    val uid: String,

    @ColumnInfo(name = ConversationEntry.COLUMN_TYPE)
    val type: Int,

    @ColumnInfo(name = ConversationEntry.COLUMN_LATEST_MSG)
    var latest_msg: String?,

    @ColumnInfo(name = ConversationEntry.COLUMN_IMAGE_URL)
    var image_url: String?,

    @ColumnInfo(name = ConversationEntry.COLUMN_NAME)
    var name: String,

    @ColumnInfo(name = ConversationEntry.COLUMN_TIME_STAMP)
    var time_stamp: Long,

    @ColumnInfo(name = ConversationEntry.COLUMN_IS_ADMIN)
    var log: Boolean,

    @ColumnInfo(name = ConversationEntry.COLUMN_NOTIFICATION)
    var notification: Int,

    @ColumnInfo(name = ConversationEntry.COLUMN_IS_BLOCK)
    var isBlock: Boolean = false,

    @ColumnInfo(name = ConversationEntry.COLUMN_USERNAME)
    var username: String,

    /**
     * Added by ConversationRoomDatabase.MIGRATION_1_2, so rows from version 1 hold null.
     */
    @ColumnInfo(name = ConversationEntry.COLUMN_MEMBER_UID)
    var memberUid: String? = null
)
