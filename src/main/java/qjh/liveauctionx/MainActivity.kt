package qjh.liveauctionx

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.andrognito.flashbar.Flashbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.stripe.android.PaymentConfiguration
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Block.BlocksDao
import qjh.liveauctionx.Chats.ChatRoomActivity
import qjh.liveauctionx.Chats.Chats
import qjh.liveauctionx.Chats.ChatsDao
import qjh.liveauctionx.Chats.ChatsRoomDatabase
import qjh.liveauctionx.Conversation.Conversation
import qjh.liveauctionx.Conversation.ConversationDao
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import qjh.liveauctionx.Enums.EnumsBooking
import qjh.liveauctionx.Enums.EnumsConversation
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Enums.EnumsObserver
import qjh.liveauctionx.Fragments.ChatFragment
import qjh.liveauctionx.Fragments.RentFragment
import qjh.liveauctionx.Fragments.SettingsFragment
import qjh.liveauctionx.LiveStreaming.VideoActivity
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * The start of the app. Signed out it opens LoginActivity for a result; signed in it shows the
 * three tabs and, while it lives, copies the user's inbox (USERS/{me}/C) into the local chats and
 * watches the SCHEDULE documents that ask this user to pay.
 */
class MainActivity : AppCompatActivity(), MainActivityListener {

    companion object {
        const val TAG = "MainActivity"

        /**
         * Request code of the sign-in screen. LoginActivity reports LOGIN_RESULT when it finishes
         * with a signed-in user.
         */
        const val LOGIN_REQUEST = 1001
        const val LOGIN_RESULT = 9

        private const val KEY_WAITING_FOR_LOGIN = "waiting_for_login"

        /**
         * Tabs in menu order; PreferencesUtility.btm_navi keeps the position of the chosen one.
         */
        private val TAB_IDS = intArrayOf(R.id.nav_explore, R.id.nav_chats, R.id.nav_settings)
        private val TAB_TAGS = arrayOf(RentFragment.TAG, ChatFragment.TAG, SettingsFragment.TAG)

        private const val ONE_DAY_MS = 1000 * 60 * 60 * 24

        /**
         * The live screen, so updateNav can redraw its badges; onDestroy clears it.
         */
        private var instance: WeakReference<MainActivity>? = null

        /**
         * Keeps the Room writes of the inbox in arrival order.
         */
        private val inboxMutex = Mutex()

        /**
         * Adds chatDelta to the unread chats count and scheduleDelta to the schedule payment count
         * (a null leaves that count as it is), then redraws the badges of the open MainActivity.
         */
        fun updateNav(chatDelta: Int?, scheduleDelta: Int? = null) {
            addToCounts(chatDelta, scheduleDelta)
            instance?.get()?.showBadges()
        }

        /**
         * Counts never go below 0.
         */
        private fun addToCounts(chatDelta: Int?, scheduleDelta: Int?) {
            chatDelta?.let {
                PreferencesUtility.chat_noti = maxOf(0, PreferencesUtility.chat_noti + it)
            }
            scheduleDelta?.let {
                PreferencesUtility.sch_pay_noti = maxOf(0, PreferencesUtility.sch_pay_noti + it)
            }
        }
    }

    private lateinit var bottomNavigation: BottomNavigationView
    private val db = FirebaseFirestore.getInstance()
    private var isMainShown = false
    private var isWaitingForLogin = false
    private var inboxListener: ListenerRegistration? = null
    private var scheduleListener: ListenerRegistration? = null

    /**
     * Inbox documents already handled; their delete may still be on its way.
     */
    private val handledInbox = mutableSetOf<String>()

    /**
     * SCHEDULE documents asking for payment whose checkout was already opened. A document leaves
     * this set once it no longer asks, so a new request opens the checkout again.
     */
    private val openedCheckouts = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        PreferencesUtility.init(this)
        instance = WeakReference(this)

        // The billing key is set before any checkout can open.
        PaymentConfiguration.init(applicationContext, getString(R.string.stripe_publishable_key))

        bottomNavigation = findViewById(R.id.main_bottom_navigation)

        isWaitingForLogin = savedInstanceState?.getBoolean(KEY_WAITING_FOR_LOGIN) ?: false
        if (FirebaseAuth.getInstance().currentUser == null) {
            // A recreated screen is already waiting for the sign-in it opened.
            if (!isWaitingForLogin) {
                isWaitingForLogin = true
                startActivityForResult(Intent(this, LoginActivity::class.java), LOGIN_REQUEST)
            }
        } else {
            isWaitingForLogin = false
            showMainScreen(savedInstanceState == null)
        }
    }

    /**
     * A link that arrives while this single instance runs; before sign-in it waits in the intent
     * for showMainScreen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (isMainShown) openDeepLink()
    }

    private fun openDeepLink() {
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(DynamicLinkListener(this))
            .addOnFailureListener(DynamicLinkFailureListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_REQUEST) {
            isWaitingForLogin = false
            if (resultCode == LOGIN_RESULT && FirebaseAuth.getInstance().currentUser != null) {
                showMainScreen(true)
            } else {
                // The sign-in closed without a user, so there is nothing to show.
                finish()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_WAITING_FOR_LOGIN, isWaitingForLogin)
    }

    /**
     * The tabs, the badges, the deep link (only on a fresh start, not on recreation) and the two
     * listeners of the signed-in user.
     */
    private fun showMainScreen(handleDeepLink: Boolean) {
        if (isMainShown) return
        isMainShown = true

        // The unread chats count is the sum kept in the stored conversations.
        PreferencesUtility.chat_noti =
            ConversationRoomDatabase.getDatabase(applicationContext).conversationDao().getUnreads() ?: 0

        bottomNavigation.visibility = View.VISIBLE
        val position = PreferencesUtility.btm_navi
        val startId = if (position in TAB_IDS.indices) TAB_IDS[position] else R.id.nav_settings
        // Selected before the listeners are set, so this only checks the item.
        bottomNavigation.selectedItemId = startId
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        bottomNavigation.setOnNavigationItemReselectedListener { }
        showTab(startId)
        showBadges()

        if (handleDeepLink) openDeepLink()

        val me = FirebaseAuth.getInstance().currentUser!!.uid
        listenToInbox(me)
        listenToCheckouts(me)
    }

    /**
     * Shows the tab's fragment and detaches the others. A detached fragment keeps its state and
     * its inflated view, which it hands back when attached again.
     */
    private fun showTab(itemId: Int) {
        val position = TAB_IDS.indexOf(itemId)
        if (position < 0) return
        val tag = TAB_TAGS[position]
        val transaction = supportFragmentManager.beginTransaction()
        for (other in TAB_TAGS) {
            if (other == tag) continue
            val fragment = supportFragmentManager.findFragmentByTag(other)
            if (fragment != null && !fragment.isDetached) transaction.detach(fragment)
        }
        val current = supportFragmentManager.findFragmentByTag(tag)
        when {
            current == null -> transaction.add(R.id.main_fragment_container, newTab(itemId), tag)
            current.isDetached -> transaction.attach(current)
        }
        transaction.commit()
        PreferencesUtility.btm_navi = position
    }

    private fun newTab(itemId: Int): Fragment = when (itemId) {
        R.id.nav_explore -> RentFragment.newInstance()
        R.id.nav_chats -> ChatFragment.newInstance()
        else -> SettingsFragment.newInstance()
    }

    override fun updateMainNav(chatDelta: Int?, scheduleDelta: Int?) {
        addToCounts(chatDelta, scheduleDelta)
        showBadges()
    }

    /**
     * The unread chats count on the chats tab and the schedule payment count on the settings tab;
     * a count of 0 shows no badge.
     */
    private fun showBadges() {
        showBadge(R.id.nav_chats, PreferencesUtility.chat_noti)
        showBadge(R.id.nav_settings, PreferencesUtility.sch_pay_noti)
    }

    private fun showBadge(itemId: Int, count: Int) {
        if (count > 0) {
            val badge = bottomNavigation.getOrCreateBadge(itemId)
            badge.number = count
            badge.isVisible = true
        } else {
            bottomNavigation.removeBadge(itemId)
        }
    }

    private fun listenToInbox(me: String) {
        inboxListener = db.collection("USERS").document(me).collection("C")
            .addSnapshotListener(EventListener<QuerySnapshot> { snapshot, e ->
                if (e != null || snapshot == null) {
                    Log.w(TAG, "inbox listen failed", e)
                    return@EventListener
                }
                onInbox(me, snapshot)
            })
    }

    /**
     * Handles the new inbox documents oldest first and deletes them all in one batch: messages
     * become chat rows, a kick trigger reaches the live room, anything else is only deleted.
     */
    private fun onInbox(me: String, snapshot: QuerySnapshot) {
        // A deleted document is gone for good, so its id need not be kept.
        snapshot.documentChanges
            .filter { it.type == DocumentChange.Type.REMOVED }
            .forEach { handledInbox.remove(it.document.id) }
        val documents = snapshot.documentChanges
            .filter { it.type == DocumentChange.Type.ADDED }
            .map { it.document }
            .filter { handledInbox.add(it.id) }
            .sortedBy { milliseconds(it) }
        if (documents.isEmpty()) return

        val inbox = db.collection("USERS").document(me).collection("C")
        val batch = db.batch()
        val messages = mutableListOf<InboxMessage>()
        val blocksDao = BlockRoomDatabase.getDatabase(applicationContext).blockDao()
        for (document in documents) {
            batch.delete(inbox.document(document.id))
            when (document.getLong("ty")?.toInt()) {
                EnumsMsg.MSG.type -> receiveMessage(document, blocksDao)?.let { messages.add(it) }
                EnumsMsg.TRIGGER.type -> {
                    if (document.getLong("trinum")?.toInt() == EnumsMsg.KICK_AUDIENCE.type) {
                        document.getString("uid")?.let { VideoActivity.kick(it) }
                    }
                }
            }
        }
        batch.commit().addOnCompleteListener(DeleteAllCompleteListener)

        if (messages.isNotEmpty()) {
            val chatsDao = ChatsRoomDatabase.getDatabase(applicationContext).chatsDao()
            val conversationDao =
                ConversationRoomDatabase.getDatabase(applicationContext).conversationDao()
            GlobalScope.launch {
                inboxMutex.withLock {
                    for (message in messages) {
                        storeMessage(message, chatsDao, conversationDao)
                    }
                }
            }
        }
    }

    /**
     * A message from a sender who is not blocked: counts it on the badges and shows the banner
     * when it is on. Returns what is stored for it, or null when it is dropped.
     */
    private fun receiveMessage(document: DocumentSnapshot, blocksDao: BlocksDao): InboxMessage? {
        val uid = document.getString("uid") ?: return null
        if (blocksDao.getBlock(uid) != null) return null

        val message = InboxMessage(
            documentId = document.id,
            uid = uid,
            msg = document.getString("m") ?: "",
            reply = document.getString("mr"),
            name = document.getString("name"),
            username = document.getString("um"),
            imageUrl = document.getString("u"),
            time = milliseconds(document),
            // The open chat room with this sender shows the message at once, so it is not unread.
            isUnread = ChatRoomActivity.CURRENT_UID != uid
        )

        if (message.isUnread) updateMainNav(1, null)
        VideoActivity.notification()

        if (PreferencesUtility.is_banner_on) {
            Flashbar.Builder(this)
                .gravity(Flashbar.Gravity.TOP)
                .title(message.name ?: message.username ?: "")
                .message(message.msg)
                .duration(3000)
                .listenOnTap(DismissOnTapListener())
                .build()
                .show()
        }
        return message
    }

    /**
     * The chat row (after a DATE row when 24 h or more passed since the last row with this
     * sender, as the chat room decides it) and the sender's conversation.
     */
    private suspend fun storeMessage(
        message: InboxMessage, chatsDao: ChatsDao, conversationDao: ConversationDao
    ) {
        val last = chatsDao.getLastChat(message.uid)
        val addDate = last == null || (message.time - last.time_stamp) / ONE_DAY_MS >= 1

        val chat = Chats(
            0L, message.uid, EnumsMsg.MSG.type, false, -1, message.msg, null, null, null,
            message.reply, null, message.time, message.documentId, null, EnumsObserver.INSERT.type
        )
        insertMessage(addDate, chatsDao, message.uid, message.msg, message.time, chat)

        val unread = if (message.isUnread) 1 else 0
        val conversation = conversationDao.getConversation(message.uid)
        if (conversation == null) {
            conversationDao.insert(
                Conversation(
                    message.uid, EnumsConversation.NORMAL.type, message.msg, message.imageUrl,
                    message.name ?: message.username ?: "", message.time, false, unread, false,
                    username = message.username ?: ""
                )
            )
        } else {
            // Only what the document carries replaces the stored details.
            message.name?.let { conversation.name = it }
            message.username?.let { conversation.username = it }
            message.imageUrl?.let { conversation.image_url = it }
            conversation.latest_msg = message.msg
            conversation.time_stamp = message.time
            conversation.notification += unread
            conversationDao.insert(conversation)
        }
    }

    /**
     * The document's "t" in epoch milliseconds; a document without it counts as sent now.
     */
    private fun milliseconds(document: DocumentSnapshot): Long {
        val time = document.getTimestamp("t") ?: Timestamp.now()
        return time.seconds * 1000 + (time.nanoseconds / 1000000)
    }

    /**
     * The user's bookings as buyer. One that asks for payment and carries a client secret opens
     * the checkout once and counts in the schedule payment badge while it keeps asking.
     */
    private fun listenToCheckouts(me: String) {
        scheduleListener = db.collection("SCHEDULE").whereEqualTo("ouid", me)
            .addSnapshotListener(EventListener<QuerySnapshot> { snapshot, e ->
                if (e != null || snapshot == null) {
                    Log.w(TAG, "schedule listen failed", e)
                    return@EventListener
                }
                val asking = snapshot.documents.filter {
                    it.getLong("ty")?.toInt() == EnumsBooking.awaiting_payment.type &&
                            it.getString("client_secret") != null
                }
                openedCheckouts.retainAll(asking.map { it.id })
                for (document in asking) {
                    if (openedCheckouts.add(document.id)) openCheckout(document)
                }
                PreferencesUtility.sch_pay_noti = asking.size
                showBadges()
            })
    }

    /**
     * CheckoutRunnable reads the checkout values from the preferences when it runs, so they are
     * stored right before it. The price is kept in whole dollars ("pr" holds cents).
     */
    private fun openCheckout(document: DocumentSnapshot) {
        PreferencesUtility.checkout_client_secret = document.getString("client_secret")
        PreferencesUtility.checkout_name =
            document.getString("name") ?: document.getString("um") ?: ""
        PreferencesUtility.checkout_price = ((document.getLong("pr") ?: 0L) / 100).toInt()
        runOnUiThread(CheckoutRunnable(document.id, this))
    }

    override fun onDestroy() {
        super.onDestroy()
        inboxListener?.remove()
        inboxListener = null
        scheduleListener?.remove()
        scheduleListener = null
        if (instance?.get() === this) instance = null
    }

    /**
     * What the inbox sync keeps of a received message document.
     */
    private class InboxMessage(
        val documentId: String,
        val uid: String,
        val msg: String,
        val reply: String?,
        val name: String?,
        val username: String?,
        val imageUrl: String?,
        val time: Long,
        val isUnread: Boolean
    )
}
