/*
 * Robolectric tests check what MainActivity does with the state it finds at start or in a new
 * intent. A signed-out start opens login, and a link carrying ?uid= opens that host's stream in
 * VideoActivity. Messages added under USERS/<me>/C are copied into the Chats and Conversation
 * tables and then deleted from Firestore. A SCHEDULE booking awaiting payment opens
 * CheckoutActivity. The tests write Firestore documents, then read back Room rows, preferences,
 * navigation badges and started intents. started polls for the next intent because reading it
 * consumes it.
 */
package qjh.liveauctionx

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Block.Blocks
import qjh.liveauctionx.Chats.Chats
import qjh.liveauctionx.Chats.ChatsRoomDatabase
import qjh.liveauctionx.Conversation.Conversation
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import qjh.liveauctionx.Enums.EnumsBooking
import qjh.liveauctionx.Enums.EnumsExplore
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Enums.EnumsObserver
import qjh.liveauctionx.LiveStreaming.VideoActivity
import qjh.liveauctionx.Schedule.CheckoutActivity
import qjh.liveauctionx.Utility.PreferencesUtility

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val db = FirebaseFirestore.getInstance()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun signedOutStartOpensLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * This is the per-user inbox collection "C" that MainActivity empties after handling each
     * document.
     */
    private fun inbox(me: String) = db.collection("USERS").document(me).collection("C")

    /**
     * Name and username are derived from the sender so that assertions can check them, for example
     * "senderA" gives "senderA-name" and "senderA-um".
     */
    private fun message(from: String, text: String) = mapOf(
        "m" to text, "um" to "$from-um", "name" to "$from-name", "uid" to from,
        "ty" to EnumsMsg.MSG.type, "t" to FieldValue.serverTimestamp()
    )

    /**
     * This returns the row types for one user in insertion order by id, so a first message from a
     * new sender reads [DATE, MSG]. A user with no rows gives an empty list, and use closes the
     * cursor.
     */
    private fun chatTypes(uid: String): List<Int> =
        ChatsRoomDatabase.getDatabase(app).query("SELECT type FROM Chats WHERE userid = ? ORDER BY id", arrayOf(uid)).use { c ->
            (0 until c.count).map { c.moveToPosition(it); c.getInt(0) }
        }

    /** host's live stream, and a link to it. */
    private fun link(host: String): Intent {
        // The LIVE/<host> document's "chid" is what the tests expect as ROOM_NAME in the started
        // VideoActivity intent.
        db.collection("LIVE").document(host).set(mapOf(
            "chid" to "Room of $host", "t" to FieldValue.serverTimestamp(), "ty" to EnumsExplore.LIVE_STREAM.type, "g" to "art",
            "u" to "https://img.example/$host.png", "slk" to "https://app.example/s$host", "um" to "$host-um", "name" to "$host-name"
        )).await()
        // The link carries the host only through its uid query parameter.
        return Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/?uid=$host"))
    }

    /** MainActivity opened by a link to host's live stream, and the intent it started. */
    private fun openLink(host: String): Pair<MainActivity, Intent> {
        val main = Robolectric.buildActivity(MainActivity::class.java, link(host)).setup().get()
        return main to started(main)
    }

    private fun started(main: MainActivity): Intent {
        var started: Intent? = null
        // started is reassigned on each poll because nextStartedActivity removes what it returns.
        // The loop ends only once an intent exists.
        waitFor { started = shadowOf(main).nextStartedActivity; started != null }
        return started!!
    }

    @Test
    fun deepLinkOpensTheLiveStream() {
        signIn()
        val started = openLink("hostX").second
        // The expected extras are the class, the host as CHANNEL, the LIVE document's chid as
        // ROOM_NAME, and ROLE 2.
        assertEquals(listOf(VideoActivity::class.java.name, "hostX", "Room of hostX", 2), listOf(started.component!!.className,
            started.getStringExtra(VideoActivity.CHANNEL), started.getStringExtra(VideoActivity.ROOM_NAME), started.getIntExtra(VideoActivity.ROLE, 0)))
    }

    @Test
    fun linkToTheRunningInstanceOpensTheStreamOnce() {
        val me = signIn()
        // This start has no link, so it must start nothing.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        settle()
        assertNull(shadowOf(main).nextStartedActivity)
        // The single instance gets the link as its new intent.
        controller.newIntent(link("hostN"))
        assertEquals(listOf(VideoActivity::class.java.name, "hostN"), started(main).run { listOf(component!!.className, getStringExtra(VideoActivity.CHANNEL)) })
        settle()
        // Nothing further starts after settling, so the link opened the stream exactly once.
        assertNull(shadowOf(main).nextStartedActivity)

        inbox(me).add(message("senderN", "hi")).await()
        // The wait needs both rows written and the inbox document deleted, proving the new-intent
        // path did not stop inbox handling.
        waitFor { chatTypes("senderN").size == 2 && inbox(me).get().await().size() == 0 }
        settle()
        assertEquals(listOf(EnumsMsg.DATE.type, EnumsMsg.MSG.type), chatTypes("senderN"))
        // A first message from a new sender leaves a notification count of 1.
        assertEquals(1, ConversationRoomDatabase.getDatabase(app).conversationDao().getConversation("senderN")!!.notification)
        // This booking is written while MainActivity is already running, and it still opens
        // checkout exactly once.
        db.collection("SCHEDULE").document("bookingN").set(mapOf("ouid" to me, "uid" to "seller", "ty" to EnumsBooking.awaiting_payment.type,
            "client_secret" to "secret_N", "name" to "Seller", "pr" to 1000L)).await()
        assertEquals(CheckoutActivity::class.java.name, started(main).component!!.className)
        settle()
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun inboxMessagesAndKickAreHandledAndDeleted() {
        val me = signIn()
        val (main, live) = openLink("hostK")
        val video = Robolectric.buildActivity(VideoActivity::class.java, live).setup().get()
        // senderB chatted an hour ago (no DATE row).
        val hourAgo = System.currentTimeMillis() - 3_600_000
        // senderB already has an hour-old MSG row and a conversation with notification 2. The
        // expected result is senderA DATE, MSG and senderB MSG, MSG, so senderB's new message adds
        // no DATE row.
        ChatsRoomDatabase.getDatabase(app).chatsDao().insert(Chats(0, "senderB", EnumsMsg.MSG.type, false, -1, "old",
            null, null, null, null, null, hourAgo, null, null, EnumsObserver.INSERT.type))
        ConversationRoomDatabase.getDatabase(app).conversationDao().insert(Conversation("senderB", 0, "old", null,
            "Old", hourAgo, false, 2, username = "old"))
        // This is a baseline, because chat_noti is expected to rise by one per chat message,
        // giving +2 for the two below.
        val chatsBefore = PreferencesUtility.chat_noti

        inbox(me).add(message("senderA", "hello")).await()
        inbox(me).add(message("senderB", "again")).await()
        // The trigger targets the room the open VideoActivity shows. It adds no Chats row and does
        // not count toward chat_noti.
        inbox(me).add(mapOf("t" to FieldValue.serverTimestamp(), "ty" to EnumsMsg.TRIGGER.type,
            "trinum" to EnumsMsg.KICK_AUDIENCE.type, "chid" to "Room of hostK", "uid" to "hostK")).await()

        waitFor { chatTypes("senderA").size == 2 && chatTypes("senderB").size == 2 && inbox(me).get().await().size() == 0 }
        assertEquals(listOf(EnumsMsg.DATE.type, EnumsMsg.MSG.type, EnumsMsg.MSG.type, EnumsMsg.MSG.type), chatTypes("senderA") + chatTypes("senderB"))
        val dao = ConversationRoomDatabase.getDatabase(app).conversationDao()
        waitFor { dao.getConversation("senderB")?.latest_msg == "again" }
        val a = dao.getConversation("senderA")!!
        assertEquals(listOf("senderA-name", "senderA-um", "hello", 1), listOf(a.name, a.username, a.latest_msg, a.notification))
        val b = dao.getConversation("senderB")!!
        // senderB's count rises from the seeded 2 to 3.
        assertEquals(listOf("senderB-name", "senderB-um", 3), listOf(b.name, b.username, b.notification))
        assertEquals(chatsBefore + 2, PreferencesUtility.chat_noti)
        assertEquals(chatsBefore + 2, main.findViewById<BottomNavigationView>(R.id.main_bottom_navigation).getBadge(R.id.nav_chats)!!.number)
        // The live room counted both messages and shows the kick dialog.
        assertEquals("2", video.findViewById<TextView>(R.id.chat_notification_text_view).text.toString())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("You might be banned from joinning the room too.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun blockedSendersMessageIsDropped() {
        val me = signIn()
        // The block is stored in Room before MainActivity starts.
        BlockRoomDatabase.getDatabase(app).blockDao().insert(Blocks("blockedS", "B", 1L, "b", null))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val chatsBefore = PreferencesUtility.chat_noti
        inbox(me).add(message("blockedS", "spam")).await()
        // The inbox document is still deleted even though its message is dropped.
        waitFor { inbox(me).get().await().size() == 0 }
        settle()
        assertEquals(emptyList<Int>(), chatTypes("blockedS"))
        assertNull(ConversationRoomDatabase.getDatabase(app).conversationDao().getConversation("blockedS"))
        assertEquals(chatsBefore, PreferencesUtility.chat_noti)
    }

    @Test
    fun paymentStateScheduleOpensCheckout() {
        val me = signIn()
        // Two bookings are written, but only the awaiting_payment one opens checkout.
        for ((id, state) in listOf("booking1" to EnumsBooking.awaiting_payment, "booking2" to EnumsBooking.accepted))
            db.collection("SCHEDULE").document(id).set(mapOf("ouid" to me, "uid" to "seller", "ty" to state.type,
                "client_secret" to "secret_$id", "name" to "Seller", "pr" to 2500L)).await()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val i = started(main)
        // PRICE is pr divided by 100, so 2500 gives 25.
        assertEquals(listOf(CheckoutActivity::class.java.name, "secret_booking1", "booking1", "Seller", 25), listOf(i.component!!.className,
            i.getStringExtra(CheckoutActivity.CLIENT_SECRET), i.getStringExtra(CheckoutActivity.DOCUMENT_ID),
            i.getStringExtra(CheckoutActivity.NAME), i.getIntExtra(CheckoutActivity.PRICE, 0)))
        settle()
        assertNull(shadowOf(main).nextStartedActivity)
        // The settings badge counts 1, matching the single booking still awaiting payment.
        assertEquals(1, main.findViewById<BottomNavigationView>(R.id.main_bottom_navigation).getBadge(R.id.nav_settings)!!.number)
    }
}
