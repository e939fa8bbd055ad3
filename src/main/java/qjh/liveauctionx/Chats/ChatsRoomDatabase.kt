/*
 * Holds one Room database of chat rows per process, built on first use from the application
 * context; getDatabase returns it and chatsDao() gives the queries.
 */
package qjh.liveauctionx.Chats

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Chats::class], version = 1, exportSchema = false)
abstract class ChatsRoomDatabase: RoomDatabase() {
    abstract fun chatsDao(): ChatsDao
    companion object {

        /**
         * Volatile, so each thread sees an instance that another thread has just cached.
         */
        @Volatile
        private var INSTANCE: ChatsRoomDatabase? = null

        fun getDatabase(context: Context): ChatsRoomDatabase {
            // Returns the cached instance when set; otherwise builds one under the companion's
            // lock and caches it.
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the database from holding on to an activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ChatsRoomDatabase::class.java,
                    "chats_db"
                )
                    .allowMainThreadQueries()
                    .build()
                INSTANCE = instance
                instance

            }
        }
    }
}
