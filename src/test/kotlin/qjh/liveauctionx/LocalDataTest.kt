/*
 * Checks the Room-backed local stores for conversations, chats and blocks, and the upgrade of
 * version 1 database files. Each test starts and ends with dropDatabases. Reads through view
 * models go through current, which observes a LiveData until it first holds a value, while DAO
 * calls read directly. conversation and chat build rows with fixed defaults, so equality checks
 * compare whole rows, with generated chat ids copied in from the rows read back.
 */
package qjh.liveauctionx

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Block.Blocks
import qjh.liveauctionx.Chats.Chats
import qjh.liveauctionx.Chats.ChatsRoomDatabase
import qjh.liveauctionx.Chats.ChatsViewModel
import qjh.liveauctionx.Chats.MyViewModelFactory
import qjh.liveauctionx.Conversation.Conversation
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import qjh.liveauctionx.Conversation.ConversationViewModel
import qjh.liveauctionx.Enums.EnumsConversation
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Enums.EnumsObserver

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    @Before fun setUp() = dropDatabases()
    @After fun tearDown() = dropDatabases()

    /**
     * Observes forever, so no lifecycle owner is needed, and the observer is removed even if
     * waitFor fails. A LiveData that only ever holds null makes the wait fail, while an empty list
     * counts as a value.
     */
    private fun <T> LiveData<T>.current(): T {
        var value: T? = null
        val observer = Observer<T> { value = it }
        observeForever(observer)
        try { waitFor { value != null } } finally { removeObserver(observer) }
        return value!!
    }

    /**
     * unread fills the notification field that getUnreads sums and the clear test resets.
     */
    private fun conversation(uid: String, name: String, time: Long, unread: Int, msg: String? = "hi") =
        Conversation(uid, EnumsConversation.NORMAL.type, msg, null, name, time, false, unread, false, username = "@$name")

    /**
     * id 0 lets Room assign the id, the document id is doc- plus the text, and -1 is the sendIndex
     * these tests give to rows the user did not send.
     */
    private fun chat(uid: String, msg: String, time: Long, isMine: Boolean = false, sendIndex: Int = -1) =
        Chats(0L, uid, EnumsMsg.MSG.type, isMine, sendIndex, msg, null, null, null, null, null, time, "doc-$msg", null, EnumsObserver.INSERT.type)

    /**
     * The factory's uid limits allChats to that conversation's rows.
     */
    private fun chatsOf(uid: String) = MyViewModelFactory(app, uid).create(ChatsViewModel::class.java)

    @Test
    fun conversationAndItsChatsAreStoredAndReadBack() {
        val conversations = ConversationViewModel(app)
        conversations.insert(conversation("u1", "Ann", 1_000L, 2))
        conversations.insert(conversation("u2", "Bob", 5_000L, 0))

        val dao = ConversationRoomDatabase.getDatabase(app).conversationDao()
        assertEquals(conversation("u1", "Ann", 1_000L, 2), dao.getConversation("u1"))
        assertNull(dao.getConversation("nobody"))
        // Conversations come newest first: u2 at 5000 before u1 at 1000.
        assertEquals(listOf("u2", "u1"), conversations.allConversation.current().map { it.uid })

        val ann = chatsOf("u1")
        // insert returns the generated row id, which is used later to match rows.
        val second = ann.insert(chat("u1", "second", 2_000L, isMine = true, sendIndex = 1))
        val first = ann.insert(chat("u1", "first", 1_000L))
        // A u2 row that must not appear in Ann's list.
        chatsOf("u2").insert(chat("u2", "other", 1_500L))
        assertTrue(first != second && first > 0 && second > 0)

        val rows = ann.allChats.current()
        // Chats come oldest first by time, not in insertion order: first at 1000, then second at
        // 2000.
        assertEquals(listOf("first", "second"), rows.map { it.msg })
        assertEquals(chat("u1", "second", 2_000L, isMine = true, sendIndex = 1).copy(id = second), rows[1])
    }

    @Test
    fun insertingTheSameUidReplacesTheConversation() {
        val dao = ConversationRoomDatabase.getDatabase(app).conversationDao()
        dao.insert(conversation("u1", "Ann", 1_000L, 1))
        val newer = conversation("u1", "Anna", 9_000L, 3, msg = "again").apply { image_url = "file://a.png" }
        // Same uid, so the row is replaced rather than duplicated and one conversation remains.
        dao.insert(newer)

        assertEquals(newer, dao.getConversation("u1"))
        assertEquals(listOf(newer), dao.getAllConversations().current())
    }

    @Test
    fun unreadSumOverAllConversations() {
        val conversations = ConversationViewModel(app)
        // With no rows the sum is null, not 0.
        assertNull(conversations.getUnreads())

        conversations.insert(conversation("u1", "Ann", 1_000L, 2))
        conversations.insert(conversation("u2", "Bob", 2_000L, 0))
        conversations.insert(conversation("u3", "Cid", 3_000L, 5))
        // 2 + 0 + 5 = 7.
        assertEquals(7, conversations.getUnreads())
    }

    @Test
    fun clearingAChatResetsItsConversationAndDropsOnlyItsRows() {
        val conversations = ConversationViewModel(app)
        conversations.insert(conversation("u1", "Ann", 1_000L, 4, msg = "latest"))
        conversations.insert(conversation("u2", "Bob", 2_000L, 2, msg = "keep"))
        val chatsDao = ChatsRoomDatabase.getDatabase(app).chatsDao()
        chatsDao.insert(chat("u1", "a", 1_000L))
        chatsDao.insert(chat("u1", "b", 1_100L))
        chatsDao.insert(chat("u2", "c", 1_200L))

        // What the chats list's "Clear" does.
        runBlocking {
            // Both calls return jobs; joining them makes the updates finish before the checks.
            conversations.resetNotification("u1").join()
            conversations.clearLatestMessage("u1").join()
        }
        // Deletes only u1's chats.
        chatsDao.clear("u1")

        val dao = ConversationRoomDatabase.getDatabase(app).conversationDao()
        val cleared = dao.getConversation("u1")!!
        assertEquals(0, cleared.notification)
        assertNull(cleared.latest_msg)
        assertEquals(conversation("u2", "Bob", 2_000L, 2, msg = "keep"), dao.getConversation("u2"))
        // With u1 reset to 0, only u2's 2 remains in the sum.
        assertEquals(2, conversations.getUnreads())
        assertEquals(emptyList<Chats>(), chatsOf("u1").allChats.current())
        assertEquals(listOf("c"), chatsOf("u2").allChats.current().map { it.msg })
    }

    @Test
    fun insertMessageAddsTheDateRowBeforeTheMessage() {
        val chatsDao = ChatsRoomDatabase.getDatabase(app).chatsDao()
        val day = 1000L * 60 * 60 * 24
        // As the inbox sync calls it: the message's uid, text and time.
        val first = chat("u1", "hello", 10 * day)
        // With true a DATE row is stored before the message; with false, as in the next call, only
        // the message is stored.
        runBlocking { insertMessage(true, chatsDao, "u1", "hello", 10 * day, first) }
        val sameDay = chat("u1", "later", 10 * day + 60_000L)
        runBlocking { insertMessage(false, chatsDao, "u1", "later", 10 * day + 60_000L, sameDay) }

        val rows = chatsOf("u1").allChats.current()
        assertEquals(listOf(EnumsMsg.DATE.type, EnumsMsg.MSG.type, EnumsMsg.MSG.type), rows.map { it.type })
        val date = rows[0]
        // The DATE row takes uid, text and time from the message and is never mine, -1 for send
        // state and INSERT for observer.
        assertEquals(listOf("u1", "hello", 10 * day, false, -1, EnumsObserver.INSERT.type),
            listOf(date.uid, date.msg, date.time_stamp, date.isMine, date.sendIndex, date.observer))
        assertEquals(listOf(first.copy(id = rows[1].id), sameDay.copy(id = rows[2].id)), rows.drop(1))
        // It is inserted before the message, so its id is lower.
        assertTrue(rows[0].id < rows[1].id)
        // The DATE row shares the message's time; the last chat is still the message.
        assertEquals(rows[2], chatsDao.getLastChat("u1"))
        assertNull(chatsDao.getLastChat("u2"))
    }

    @Test
    fun sendStateIsUpdatedByRowId() {
        val chats = chatsOf("u1")
        val sent = chats.insert(chat("u1", "sent", 1_000L, isMine = true, sendIndex = 1))
        val failed = chats.insert(chat("u1", "failed", 2_000L, isMine = true, sendIndex = 1))
        val pending = chats.insert(chat("u1", "pending", 3_000L, isMine = true, sendIndex = 1))

        // update takes the send state, the observer type and the row id: sent becomes 2, failed
        // becomes 0, and pending keeps 1 and INSERT.
        chats.update(2, EnumsObserver.UPDATE.type, sent)
        chats.update(0, EnumsObserver.UPDATE.type, failed)

        val rows = chats.allChats.current().associateBy { it.id }
        assertEquals(2 to EnumsObserver.UPDATE.type, rows.getValue(sent).let { it.sendIndex to it.observer })
        assertEquals(0 to EnumsObserver.UPDATE.type, rows.getValue(failed).let { it.sendIndex to it.observer })
        assertEquals(1 to EnumsObserver.INSERT.type, rows.getValue(pending).let { it.sendIndex to it.observer })
        // Only the send state and the observer change; the text stays.
        assertEquals("failed", rows.getValue(failed).msg)
    }

    @Test
    fun blockLookupIsNullForAUserWithoutRow() {
        val blocks = BlockRoomDatabase.getDatabase(app).blockDao()
        assertNull(blocks.getBlock("u1"))
        blocks.insert(Blocks("u1", "Ann", 1_000L, "@ann", null))
        assertEquals("@ann", blocks.getBlock("u1")?.username)
        blocks.delete("u1")
        assertNull(blocks.getBlock("u1"))
    }

    @Test
    fun versionOneBlockDatabaseKeepsItsBlocks() {
        // Room opens a file of this name for blocks, so a version 1 file written here is upgraded
        // by getDatabase.
        val path = app.getDatabasePath("blocks_db_3")
        path.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE blocks (uid TEXT NOT NULL, name TEXT, time_stamp INTEGER, username TEXT NOT NULL, url TEXT, PRIMARY KEY(uid))")
            db.execSQL("INSERT INTO blocks VALUES ('u1', 'Ann', 1000, '@ann', NULL)")
            // user_version is the SQLite header field that Room reads as the schema version on
            // open.
            db.execSQL("PRAGMA user_version = 1")
        }
        // The row written before the upgrade can still be read.
        assertEquals("Ann", BlockRoomDatabase.getDatabase(app).blockDao().getBlock("u1")?.name)
    }

    @Test
    fun versionOneConversationDatabaseGainsMemberUid() {
        val path = app.getDatabasePath("conversation_db5")
        path.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE Conversation (userid TEXT NOT NULL, type INTEGER NOT NULL, lastestMsg TEXT, " +
                "imageUrl TEXT, name TEXT NOT NULL, timeStamp INTEGER NOT NULL, isAdmin INTEGER NOT NULL, " +
                "notification INTEGER NOT NULL, isBlock INTEGER NOT NULL, username TEXT NOT NULL, PRIMARY KEY(userid))")
            // Bound by position: notification 3, isBlock 1, and no memberUid column yet.
            db.execSQL("INSERT INTO Conversation VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any?>("u1", EnumsConversation.NORMAL.type, "old", null, "Ann", 1_000L, 0, 3, 1, "@ann"))
            db.execSQL("PRAGMA user_version = 1")
        }

        val database = ConversationRoomDatabase.getDatabase(app)
        val dao = database.conversationDao()
        val columns = database.openHelper.readableDatabase.query("PRAGMA table_info(Conversation)").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("name")) else null }.toList()
        }
        assertTrue(columns.toString(), "memberUid" in columns)
        // After opening, the database is at version 2.
        assertEquals(2, database.openHelper.readableDatabase.version)

        val old = dao.getConversation("u1")!!
        // isBlock 1 reads back as true, and the other fields map as in the version 1 row.
        assertEquals(conversation("u1", "Ann", 1_000L, 3, msg = "old").apply { isBlock = true; username = "@ann" }, old)
        assertNull(old.memberUid)
        assertEquals(3, dao.getUnreads())

        // memberUid can be written and read back once the column exists.
        dao.insert(old.apply { memberUid = "m1" })
        assertEquals("m1", dao.getConversation("u1")!!.memberUid)
    }
}
