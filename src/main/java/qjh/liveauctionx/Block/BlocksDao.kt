/*
 * Room data access for the blocks table: replace-on-conflict insert, delete and lookup by uid, and
 * a list of all rows ordered by ascending time stamp, all as blocking calls.
 */
package qjh.liveauctionx.Block

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BlocksDao {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(b: Blocks): Long

    @Query("DELETE FROM blocks WHERE uid = :uid")
    fun delete(uid: String)

    @Query("SELECT * FROM blocks WHERE uid = :uid")
    fun getBlock(uid: String): Blocks?

    @Query("SELECT * FROM blocks ORDER BY time_stamp ASC")
    fun getAllBlocks(): List<Blocks>?




}
