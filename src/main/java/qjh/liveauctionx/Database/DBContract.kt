/*
 * Holds the table and column names of the app's SQLite tables as string constants, grouped by
 * table: posts, contacts, chats, conversations and blocks. Each entry class implements BaseColumns
 * only as a marker; the names live in companion objects, so callers refer to them without creating
 * an instance. The Conversation names line up with the Room migration, which adds memberUid to the
 * table called "Conversation".
 */
package qjh.liveauctionx.Database

import android.provider.BaseColumns

object DBContract {
    /*
    * The PostEntry define the DB table and column in Sqlite
    * */
    class PostEntry: BaseColumns{
        companion object{
            /**
             * These PostEntry names are plain val, not const val, so they are not compile-time
             * constants and cannot be used in annotations or other constant expressions.
             */
            val TABLE_NAME = "ExploreForm"
            val COLUMN_USER_ID = "userid"
            val COLUMN_DESC = "about_me"
            val COLUMN_TITLE = "title"
            val COLUMN_USERNAME = "username"
            val COLUMN_IS_CONTACTABLE = "isContactable"
            val COLUMN_CHAT_INDEX = "chatIndex"
            val COLUMN_TAGS = "tags"
            val COLUMN_VIEWS_NUMBER = "viewsNumber"
            val COLUMN_TIME_STAMP = "timeStamp"
        }
    }

    /*
    * The ContactsEntry define the DB table and column in Sqlite
    * */
    class ContactsEntry: BaseColumns{
        companion object{
            const val TABLE_NAME = "Contacts"
            /**
             * Reuses BaseColumns._ID, so the id column is the standard "_id" name that Android
             * cursor adapters look for.
             */
            const val COLUMN_ID = BaseColumns._ID
            const val COLUMN_USERNAME = "username"
            const val COLUMN_STUDENT_EMAIL = "studentEmail"
            const val COLUMN_USER_ID = "userid"
            const val COLUMN_NAME = "name"
            const val COLUMN_IMAGE_URL = "imageUrl"
            const val COLUMN_IS_ADMIN = "isAdmin"
        }
    }

    /*
   * The ChatsEntry define the DB table and column in Sqlite
   * */
    class ChatsEntry: BaseColumns{
        companion object{
            const val TABLE_NAME = "Chats"
            /**
             * Unlike Contacts, Chats names its key column "id" instead of BaseColumns._ID, even
             * though the class implements BaseColumns.
             */
            const val COLUMN_ID = "id"
            const val COLUMN_USER_ID = "userid"
            const val COLUMN_MSG = "msg"
            const val COLUMN_TIMER = "timer"
            const val COLUMN_TYPE = "type"
            const val COLUMN_REPLY = "reply"
            const val COLUMN_IMAGE_URL = "imageUrl"
            const val COLUMN_VIDEO_URL = "videoUrl"
            const val COLUMN_VOICE_URL = "voiceUrl"
            const val COLUMN_IS_MINE = "isMine"
            const val COLUMN_DOCUMENT_ID = "documentID"
            const val COLUMN_CACHE_ID = "cacheID"
            const val COLUMN_TIME_STAMP = "timeStamp"
            const val COLUMN_IS_RECEP = "isRecep"
            const val COLUMN_SEND_INDEX = "sendIndex"
            const val COLUMN_OBSERVER = "observer"
        }
    }

    class ConversationEntry: BaseColumns{
        companion object{
            /**
             * These names have to match the Room-managed Conversation table; memberUid exists only
             * in files that MIGRATION_1_2 has upgraded or that were created at version 2.
             */
            const val TABLE_NAME = "Conversation"
            const val COLUMN_USER_ID = "userid"
            const val COLUMN_USERNAME = "username"
            const val COLUMN_NAME = "name"
            const val COLUMN_TYPE = "type"
            const val COLUMN_MEMBER_UID = "memberUid"
            const val COLUMN_IS_ADMIN = "isAdmin"
            const val COLUMN_IMAGE_URL = "imageUrl"
            const val COLUMN_NOTIFICATION = "notification"
            /**
             * SQL should use this constant rather than a retyped literal, because the stored
             * column name is not spelled the same way as the property name.
             */
            const val COLUMN_LATEST_MSG = "lastestMsg"
            const val COLUMN_TIME_STAMP = "timeStamp"
            const val COLUMN_IS_BLOCK = "isBlock"
        }
    }

    /*
   * The blockEntry define the DB table and column in Sqlite
   * */
    class BlockEntry: BaseColumns{
        companion object{
            const val TABLE_NAME = "Blocks"
            const val COLUMN_USER_ID = "userid"
            const val COLUMN_NAME = "name"
            const val COLUMN_USERNAME = "username"
            const val COLUMN_URL = "url"
            const val COLUMN_TIME_STAMP = "timeStamp"
        }
    }
}
