/*
 * Provides one shared Room database for the Conversation table and upgrades schema version 1 to 2
 * by adding a memberUid column. getDatabase uses double-checked locking on a volatile field, so
 * concurrent callers get the same instance. The instance is built from the application context and
 * allows queries on the main thread.
 */
package qjh.liveauctionx.Conversation

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Conversation::class], version = 2)
abstract class ConversationRoomDatabase: RoomDatabase() {
    abstract fun conversationDao(): ConversationDao

    companion object{
        @Volatile
        private var INSTANCE: ConversationRoomDatabase? = null
        fun getDatabase(context: Context): ConversationRoomDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again inside the lock, because another thread may have built the instance
                // while this one was waiting.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ConversationRoomDatabase::class.java,
                    "conversation_db5",
                )
                    .allowMainThreadQueries()
                    .addMigrations(MIGRATION_1_2)
                    .build()
                INSTANCE = instance
                instance
            }
        }

        /**
         * Registered with the builder so that an existing version-1 file gains a nullable TEXT
         * memberUid column and keeps its rows.
         */
        val MIGRATION_1_2 = object : Migration(1, 2){
            override fun migrate(database: SupportSQLiteDatabase) {
                val sql = "ALTER TABLE Conversation ADD COLUMN memberUid TEXT"
                database.execSQL(sql)
            }

        }
    }

}
