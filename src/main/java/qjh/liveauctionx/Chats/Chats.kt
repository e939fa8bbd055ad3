package qjh.liveauctionx.Chats

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import qjh.liveauctionx.Database.DBContract.ChatsEntry

/**
 * One row of a private chat with the user uid: a message (isMine tells who wrote it) or a DATE
 * line. sendIndex is the send state of one's own message: 1 while sending, 2 sent, 0 failed, and
 * -1 for rows that are never sent. observer records the last change (EnumsObserver).
 */
@Entity(tableName = ChatsEntry.TABLE_NAME)
data class Chats(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ChatsEntry.COLUMN_ID)
    val id: Long,

    @ColumnInfo(name = ChatsEntry.COLUMN_USER_ID)
    val uid: String,

    @ColumnInfo(name = ChatsEntry.COLUMN_TYPE)
    val type: Int,

    @ColumnInfo(name = ChatsEntry.COLUMN_IS_MINE)
    val isMine: Boolean,

    @ColumnInfo(name = ChatsEntry.COLUMN_SEND_INDEX)
    val sendIndex: Int,

    @ColumnInfo(name = ChatsEntry.COLUMN_MSG)
    val msg: String,

    @ColumnInfo(name = ChatsEntry.COLUMN_IMAGE_URL)
    val imageUrl: String?,

    @ColumnInfo(name = ChatsEntry.COLUMN_VIDEO_URL)
    val videoUrl: String?,

    @ColumnInfo(name = ChatsEntry.COLUMN_VOICE_URL)
    val voiceUrl: String?,

    /**
     * The quoted text this message replies to.
     */
    @ColumnInfo(name = ChatsEntry.COLUMN_REPLY)
    val reply: String?,

    @ColumnInfo(name = ChatsEntry.COLUMN_TIMER)
    val timer: Long?,

    /**
     * Milliseconds since the epoch.
     */
    @ColumnInfo(name = ChatsEntry.COLUMN_TIME_STAMP)
    val time_stamp: Long,

    @ColumnInfo(name = ChatsEntry.COLUMN_DOCUMENT_ID)
    val documentID: String?,

    @ColumnInfo(name = ChatsEntry.COLUMN_CACHE_ID)
    val cacheID: String?,

    @ColumnInfo(name = ChatsEntry.COLUMN_OBSERVER)
    val observer: Int,

    @ColumnInfo(name = ChatsEntry.COLUMN_IS_RECEP)
    val isRecep: Boolean = false
)
