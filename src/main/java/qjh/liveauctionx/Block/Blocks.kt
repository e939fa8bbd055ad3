/*
 * Room entity for one blocked user, one row per uid; name, time stamp and url may be null, and
 * isAdmin is stored as an integer.
 */
package qjh.liveauctionx.Block

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "blocks")
class Blocks (

    @PrimaryKey
    val uid: String,

    @ColumnInfo
    var name: String?,

    @ColumnInfo(name = "time_stamp")
    val time_stamp: Long?,

    @ColumnInfo
    var username: String,

    @ColumnInfo
    var url: String?,

    // Added by BlockRoomDatabase.MIGRATION_1_2.
    @ColumnInfo
    var isAdmin: Boolean = false
)
