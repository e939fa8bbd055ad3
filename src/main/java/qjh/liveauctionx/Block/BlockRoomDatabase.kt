/*
 * Room database holding the blocks table, exposed through a lazily built singleton shared by all
 * callers. Version 2 comes with a migration from 1 that adds the isAdmin column to match the
 * entity's field. Main-thread queries are allowed, which the list screen and adapter depend on.
 */
package qjh.liveauctionx.Block

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Blocks::class], version = 2, exportSchema = false)
abstract class BlockRoomDatabase: RoomDatabase() {
    abstract fun blockDao(): BlocksDao
    companion object {

        /**
         * Volatile makes the assignment visible to threads that read it outside the lock.
         */
        @Volatile
        private var INSTANCE: BlockRoomDatabase? = null

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows need a value for the NOT NULL column, so the default 0 (false)
                // fills them.
                database.execSQL("ALTER TABLE Blocks ADD COLUMN isAdmin INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun getDatabase(context: Context): BlockRoomDatabase{
            // Returns the cached instance when set; otherwise builds one under the companion's
            // lock, unless another thread cached one meanwhile, and caches it.
            return INSTANCE ?: synchronized(this) {
                // This return leaves getDatabase itself, so a second instance is never built.
                INSTANCE?.let { return it }
                // The application context is used so the cached instance does not hold an
                // activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    BlockRoomDatabase::class.java,
                    "blocks_db_3"
                )
                    .allowMainThreadQueries()
                    .addMigrations(MIGRATION_1_2)
                    .build()
                INSTANCE = instance
                instance

            }
        }
    }
}
