/*
 * Robolectric tests of chatting: the conversation list on MainActivity's chats tab, and
 * ChatRoomActivity's sending, receiving, swipe replies, deleting, blocking, reporting and
 * empty-input handling. Chat state lives in two places: Room databases on the device (chats,
 * conversations, blocks) and Firestore paths such as USERS/{uid}/C for a user's incoming messages
 * and USERS/{uid}/CONVO for conversation records. Each test seeds one side and asserts the other.
 * setUp signs in and sets the profile preferences that outgoing messages carry. `until` advances
 * the main looper's clock in 20 ms steps, so waits also cover layout and animation work.
 */
package qjh.liveauctionx

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Chats.ChatRoomActivity
import qjh.liveauctionx.Chats.Chats
import qjh.liveauctionx.Chats.ChatsRoomDatabase
import qjh.liveauctionx.Conversation.Conversation
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import qjh.liveauctionx.Enums.EnumsConversation
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Enums.EnumsObserver
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    /**
     * The other party's uid. partnerProfile writes its USERS document, and the Room rows use it as
     * the conversation key.
     */
    private val partner = "partnerUid"
    private val fs get() = FirebaseFirestore.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each access asks the database class again for the current application.
     */
    private val chatsDao get() = ChatsRoomDatabase.getDatabase(app).chatsDao()
    private val convoDao get() = ConversationRoomDatabase.getDatabase(app).conversationDao()
    private lateinit var me: String
    /**
     * Assigned by chatsTab, or directly in the blocking test. openRoom reads the activity that
     * this instance started.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        me = signIn() // fresh databases too
        // PreferencesUtility.init runs before the name and username are set. These values are
        // later sent as an outgoing message's "name" and "um" (see the inbox checks).
        PreferencesUtility.init(app)
        PreferencesUtility.profile_name = "Me Myself"
        PreferencesUtility.username = "myself"
    }

    /** Runs the main looper with its clock moving (layout, animations) until [done] holds. */
    private fun until(done: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /**
     * Splits at the last slash. "USERS/u/CONVO/p" reads document "p" of collection
     * "USERS/u/CONVO".
     */
    private fun doc(path: String): DocumentSnapshot =
        fs.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().await()
    private fun docs(path: String): List<DocumentSnapshot> = fs.collection(path).get().await().documents

    private fun conversation(uid: String, name: String, unread: Int = 0, msg: String? = "old") =
        Conversation(uid, EnumsConversation.NORMAL.type, msg, null, name, System.currentTimeMillis(), false, unread, false, username = name.lowercase())

    /**
     * A stored incoming message from uid, of type MSG, timestamped now.
     */
    private fun received(uid: String, msg: String) = Chats(0L, uid, EnumsMsg.MSG.type, false, -1, msg, null, null, null,
        null, null, System.currentTimeMillis(), null, null, EnumsObserver.INSERT.type)

    /**
     * Writes the partner's USERS document. Any extra pairs are added to it, and an extra with a
     * base key replaces that value.
     */
    private fun partnerProfile(vararg extra: Pair<String, Any>) =
        fs.collection("USERS").document(partner).set(mapOf("uid" to partner, "name" to "Bob Stone", "um" to "bob") + extra).await()

    /** MainActivity on its chats tab, chosen in the bottom navigation. */
    private fun chatsTab(): RecyclerView {
        // Builds a new MainActivity and opens the chats tab. The wait needs at least one row, so a
        // conversation must be stored first.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_chats).performClick()
        until { main.findViewById<RecyclerView>(R.id.conversation_recyclerView)?.childCount ?: 0 > 0 }
        return main.findViewById(R.id.conversation_recyclerView)
    }

    private fun row(list: RecyclerView, position: Int): View {
        until { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the partner's row of the list and starts the chat room it opens. */
    private fun openRoom(): ChatRoomActivity {
        // Taps the first row, reads the intent that MainActivity recorded, and builds the chat
        // room from it.
        row(chatsTab(), 0).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, intent).setup().get()
        settle()
        return room
    }

    private fun send(room: ChatRoomActivity, text: String) {
        // The send button's enabled state follows this text, as the empty-message test shows.
        room.findViewById<EditText>(R.id.chat_msg_edit_text).setText(text)
        room.findViewById<View>(R.id.chat_send_button).performClick()
    }

    /** Long-presses [view] and picks [title] in the context menu it shows. */
    private fun contextMenu(view: View, title: String) {
        // The long press must be handled (true), and the menu it shows is a framework AlertDialog.
        // The item is found by its exact title and clicked by position.
        assertTrue(view.performLongClick())
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val items = menu.listView.adapter
        val index = (0 until items.count).first { items.getItem(it).toString() == title }
        menu.listView.performItemClick(null, index, index.toLong())
        settle()
    }

    /**
     * Depth-first search for a Button whose text is exactly text. It returns the first match, or
     * null.
     */
    private fun findButton(root: View, text: String): Button? = when {
        root is Button && root.text == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findButton(root.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun sendTwoAndReceiveOneFromTheChatsTab() {
        partnerProfile()
        // Starts with two unread messages, which opening the room must clear.
        convoDao.insert(conversation(partner, "Bob", unread = 2))

        val room = openRoom()
        // Opening clears the conversation's unread count and lowers the badge.
        until { convoDao.getConversation(partner)!!.notification == 0 }
        // The overall chat badge in preferences drops to 0 as well.
        assertEquals(0, PreferencesUtility.chat_noti)
        // The fetched profile replaces the stale name here and in USERS/{me}/CONVO/{partner}.
        until { convoDao.getConversation(partner)!!.name == "Bob Stone" }
        // The conversation record in Firestore also gets the fetched name.
        assertEquals("Bob Stone", doc("USERS/$me/CONVO/$partner").getString("name"))

        send(room, "Hello")
        // The second wait is stricter: both own rows must carry sendIndex 2, not merely be
        // present.
        until { room.adapter.currentList.count { it.isMine } == 1 }
        send(room, "Second")
        until { room.adapter.currentList.count { it.isMine && it.sendIndex == 2 } == 2 }
        val rows = room.adapter.currentList
        // A single DATE row comes before the two messages.
        assertEquals(listOf(EnumsMsg.DATE.type, EnumsMsg.MSG.type, EnumsMsg.MSG.type), rows.map { it.type })
        assertEquals(listOf("Hello", "Second"), rows.drop(1).map { it.msg })
        assertEquals("Second", convoDao.getConversation(partner)!!.latest_msg)
        // Sorted by "t" because the order of documents in a collection query is not the send
        // order.
        val inbox = docs("USERS/$partner/C").sortedBy { it.getTimestamp("t") }
        assertEquals(listOf("Hello", "Second"), inbox.map { it.getString("m") })
        // Each outgoing document carries the sender's uid, the name and username from preferences,
        // and the message type.
        assertEquals(me, inbox[0].getString("uid"))
        assertEquals("Me Myself", inbox[0].getString("name"))
        assertEquals("myself", inbox[0].getString("um"))
        assertEquals(EnumsMsg.MSG.type.toLong(), inbox[0].getLong("ty"))

        // The partner's chat room writes into my inbox; MainActivity's sync brings it here.
        fs.collection("USERS").document(me).collection("C").add(mapOf("m" to "Hi back", "uid" to partner,
            "name" to "Bob Stone", "um" to "bob", "ty" to EnumsMsg.MSG.type, "t" to Timestamp.now())).await()
        // The incoming message shows up as a row that is not mine.
        until { room.adapter.currentList.any { !it.isMine && it.msg == "Hi back" } }
        // Once the message is stored locally, my inbox documents are removed.
        until { docs("USERS/$me/C").isEmpty() }
        assertEquals("Hi back", convoDao.getConversation(partner)!!.latest_msg)
        // The open room with the sender does not count the message as unread.
        assertEquals(0, convoDao.getConversation(partner)!!.notification)
        // The badge stays at 0 because the room with the sender is open.
        assertEquals(0, PreferencesUtility.chat_noti)

        // The header's profile sheet: Follow from FING, Block and Report; Block bars the chat.
        fs.collection("USERS").document(me).set(mapOf("name" to "Me Myself")).await()
        // A FING entry for the partner makes the sheet's follow button read "Following".
        fs.collection("USERS").document(me).collection("FING").document(partner).set(mapOf("uid" to partner)).await()
        // Tapping the toolbar shows the "BottomSheetProfile" sheet. The wait lasts until its view
        // exists.
        room.findViewById<View>(R.id.chat_room_tool_bar_second).performClick()
        until { room.supportFragmentManager.findFragmentByTag("BottomSheetProfile")?.view != null }
        val sheet = room.supportFragmentManager.findFragmentByTag("BottomSheetProfile")!!.requireView()
        val (follow, block, report) = listOf(R.id.profile_button, R.id.btm_block, R.id.btm_report).map { sheet.findViewById<TextView>(it) }
        // The buttons become visible only once the sheet has loaded its data.
        until { follow.isShown && block.isShown }
        assertTrue(report.isShown)
        assertEquals(listOf("Following", "Block"), listOf(follow.text.toString(), block.text.toString()))
        block.performClick()
        settle()
        // Blocking needs confirmation through a dialog button labelled "Block".
        findButton(ShadowDialog.getLatestDialog().window!!.decorView, "Block")!!.performClick()
        settle()
        // The block is stored three ways: the partner's uid in my USERS document's "b" list, a
        // Room record with the partner's name, and the visible block layout in the room.
        assertEquals(listOf(partner), doc("USERS/$me")["b"])
        assertEquals("Bob Stone", BlockRoomDatabase.getDatabase(app).blockDao().getBlock(partner)!!.name)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.block_chat_layout).visibility)
        // Report opens the report dialog; a reason stores one REPORT document.
        report.performClick()
        settle()
        // The latest dialog is now the report dialog, with a reason field.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.categoryEditText).setText("Spam")
        findButton(dialog.window!!.decorView, "Report")!!.performClick()
        settle()
        // Exactly one REPORT document, holding reporter, reported uid and reason.
        assertEquals(listOf(listOf(me, partner, "Spam")), docs("REPORT").map { r -> listOf("uid", "ouid", "n").map { r.getString(it) } })
    }

    @Test
    fun swipeRepliesAndDeleteForMeRemovesTheRow() {
        partnerProfile()
        convoDao.insert(conversation(partner, "Bob Stone"))
        chatsDao.insert(received(partner, "Question?"))
        chatsDao.insert(received(partner, "Another"))
        val room = openRoom()
        val list = room.findViewById<RecyclerView>(R.id.chat_recyclerView)
        // The room loads the two stored messages before the swipe begins.
        until { list.findViewHolderForAdapterPosition(0) != null }

        // A finger pulls the first row to the right and lets go.
        val item = row(list, 0)
        // The gesture runs along the row's vertical centre.
        val y = item.top + item.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, y, 0))
        // Ten moves, each one a tenth of the row width further right. The finger ends at 5 +
        // width, a full row width from the start.
        for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5f + i * item.width / 10f, y, 0))
        // The finger lifts 10 ms after the last move, at t + 110.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 5f + item.width, y, 0))
        // The swipe opens the reply bar, quoting the swiped message.
        until { room.findViewById<View>(R.id.chat_input_bar_reply_layout).visibility == View.VISIBLE }
        assertEquals("Question?", room.findViewById<TextView>(R.id.chat_input_bar_reply_text_view).text.toString())
        // The row springs back and stays in the list.
        until { row(list, 0).translationX == 0f }
        // The swipe leaves both messages in the list.
        assertEquals(2, room.adapter.itemCount)

        send(room, "Answer")
        until { room.adapter.currentList.any { it.isMine && it.sendIndex == 2 } }
        // The reply is kept on the local row as reply and sent to the partner as "mr". Sending
        // closes the reply bar.
        assertEquals("Question?", room.adapter.currentList.last().reply)
        assertEquals("Question?", docs("USERS/$partner/C").single().getString("mr"))
        assertEquals(View.GONE, room.findViewById<View>(R.id.chat_input_bar_reply_layout).visibility)

        // Row 1 is "Another".
        contextMenu(row(list, 1), "Delete for me")
        until { room.adapter.currentList.none { it.msg == "Another" } }
        // Only the two messages of type MSG are compared.
        assertEquals(listOf("Question?", "Answer"), room.adapter.currentList.filter { it.type == EnumsMsg.MSG.type }.map { it.msg })
    }

    @Test
    fun deleteAndClearFromTheListLongPress() {
        val other = "otherUid"
        convoDao.insert(conversation(partner, "Bob Stone", unread = 1, msg = "to clear"))
        // Carol's timestamp is 1000 ms earlier, so Bob is row 0 and Carol is row 1.
        convoDao.insert(conversation(other, "Carol", unread = 0, msg = "to delete").also { it.time_stamp -= 1000 })
        chatsDao.insert(received(partner, "to clear"))
        chatsDao.insert(received(other, "to delete"))
        // Both conversations also exist in Firestore, so the test can tell Clear, which keeps the
        // record, from Delete, which removes it.
        fs.collection("USERS").document(me).collection("CONVO").document(partner).set(mapOf("uid" to partner)).await()
        fs.collection("USERS").document(me).collection("CONVO").document(other).set(mapOf("uid" to other)).await()
        val list = chatsTab()
        // Reads name, username, latest message and unread count. A view that is not visible reads
        // as null.
        fun texts(row: View) = listOf(R.id.conversation_item_name, R.id.conversation_item_username,
            R.id.conversation_item_latest_message, R.id.conversation_item_unread)
            .map { row.findViewById<TextView>(it).let { t -> if (t.visibility == View.VISIBLE) t.text.toString() else null } }
        // The unread count 1 is shown, and the username appears as "@bob stone".
        assertEquals(listOf("Bob Stone", "@bob stone", "to clear", "1"), texts(row(list, 0)))

        contextMenu(row(list, 0), "Clear")
        // Clear asks for confirmation with a button labelled "Delete".
        findButton(ShadowDialog.getLatestDialog().window!!.decorView, "Delete")!!.performClick()
        // Clear removes the messages and the latest text and resets the unread count, but keeps
        // the conversation in Room and in Firestore.
        until { chatsDao.getLastChat(partner) == null && convoDao.getConversation(partner)!!.latest_msg == null }
        assertEquals(0, convoDao.getConversation(partner)!!.notification)
        assertTrue(doc("USERS/$me/CONVO/$partner").exists())
        // The row stays with an empty latest message and a hidden unread count.
        until { texts(row(list, 0)) == listOf("Bob Stone", "@bob stone", "", null) }

        contextMenu(row(list, 1), "Delete")
        findButton(ShadowDialog.getLatestDialog().window!!.decorView, "Delete")!!.performClick()
        // Delete removes the Room conversation, its messages and the Firestore record, and the
        // list drops to one row.
        until { convoDao.getConversation(other) == null && chatsDao.getLastChat(other) == null }
        until { !doc("USERS/$me/CONVO/$other").exists() }
        until { list.adapter!!.itemCount == 1 }
        assertTrue(doc("USERS/$me/CONVO/$partner").exists())
    }

    @Test
    fun aPartnerWhoBlocksMeGetsNoMessage() {
        // The partner's "b" list contains my uid.
        partnerProfile("b" to listOf(me))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The opener of a profile's "send message": no stored conversation yet.
        Utility.loadChatRoom(main, partner)
        // The room intent comes from loadChatRoom, not from a list row.
        settle()
        val room = Robolectric.buildActivity(ChatRoomActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()

        send(room, "Anyone?")
        until { room.adapter.currentList.any { it.isMine } }
        settle()
        // Nothing is written to the partner's inbox, and my row stays at sendIndex 1, not the 2
        // seen after delivery.
        assertTrue(docs("USERS/$partner/C").isEmpty())
        assertEquals(1, room.adapter.currentList.single { it.isMine }.sendIndex)
        // The first message creates my conversation record, with the partner's details.
        val convo = doc("USERS/$me/CONVO/$partner")
        // The conversation record is created with the name, username and uid from the partner's
        // profile.
        assertEquals("Bob Stone", convo.getString("name"))
        assertEquals("bob", convo.getString("um"))
        assertEquals(partner, convo.getString("uid"))
    }

    @Test
    fun emptyOrSpaceOnlyMessageCannotBeSent() {
        partnerProfile()
        convoDao.insert(conversation(partner, "Bob Stone"))
        val room = openRoom()
        val text = room.findViewById<EditText>(R.id.chat_msg_edit_text)
        val button = room.findViewById<View>(R.id.chat_send_button)
        // The button starts disabled, stays disabled for spaces only, enables once there is any
        // non-space character, and disables again when the text is cleared.
        assertFalse(button.isEnabled)
        text.setText("   ")
        assertFalse(button.isEnabled)
        text.setText(" a ")
        assertTrue(button.isEnabled)
        text.setText("")
        assertFalse(button.isEnabled)
        settle()
        // Nothing is stored locally or in Firestore.
        assertNull(chatsDao.getLastChat(partner))
        assertTrue(docs("USERS/$partner/C").isEmpty())
    }
}
