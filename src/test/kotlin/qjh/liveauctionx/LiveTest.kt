/*
 * Drives the explore feed, the go-live form, the live room and the audience payment flow end to
 * end in Robolectric, against the Firestore instance the app uses. Tests seed documents with put
 * and read results with doc, both addressed by slash paths that ref turns into references. Views
 * are queried through texts and row, asynchronous results are awaited with waitFor, and settle and
 * advance move the main looper on. Every test begins with signInAs, whose uid is the key the app
 * writes the user's documents under. closeDatabases runs dropDatabases after each test.
 */
package qjh.liveauctionx

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.Date
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Block.Blocks
import qjh.liveauctionx.Enums.EnumsExplore
import qjh.liveauctionx.Enums.EnumsLivestream
import qjh.liveauctionx.Enums.EnumsLivestreamPayment
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Fragments.RentFragment
import qjh.liveauctionx.GroupChat.GroupChatListAdapter
import qjh.liveauctionx.LiveStreaming.CustomActivityLive
import qjh.liveauctionx.LiveStreaming.VideoActivity
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

/** Explore feed, going live and the live room. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /** A document from a path. */
    private fun ref(path: String): DocumentReference = path.split('/').chunked(2)
        .fold(null as DocumentReference?) { r, (c, d) -> (r?.collection(c) ?: db.collection(c)).document(d) }!!

    /**
     * ref folds each collection/document pair onto the document before it, so LIVE/host1/INFO/vws
     * becomes collection LIVE, document host1, collection INFO, document vws. A path with an odd
     * number of segments leaves a one-item chunk whose destructuring throws.
     */
    private fun doc(path: String) = ref(path).get().await()

    /**
     * set without options replaces the whole document with data.
     */
    private fun put(path: String, data: Map<String, Any>) { ref(path).set(data).await() }

    /**
     * Collects the text of every visible TextView under v, depth first. A view that is not VISIBLE
     * drops its whole subtree, so hidden labels never match, and buttons and edit fields count as
     * TextViews.
     */
    private fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) listOf() else if (v is TextView) listOf(v.text.toString())
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { texts((v as ViewGroup).getChildAt(it)) }

    /**
     * If id is not in the layout, findViewById gives null and performClick throws.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Only the children the RecyclerView has laid out are searched, so an off-screen row gives
     * null; a row matches only on an exact text.
     */
    private fun row(list: RecyclerView, text: String): View? = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(text) }

    /**
     * The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Runs the main-looper tasks that fall due within the given seconds of simulated time, two by
     * default.
     */
    private fun advance(seconds: Long = 2) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Signs in with a stored profile. */
    private fun signInAs(name: String, username: String) = signIn().also {
        // init comes before the writes; the uid returned by signIn is what the tests use as me.
        PreferencesUtility.init(app)
        PreferencesUtility.profile_name = name
        PreferencesUtility.username = username
    }

    /** CustomActivityLive started as LiveStreamClick starts it. */
    private fun startCustomLive(): CustomActivityLive = Robolectric.buildActivity(CustomActivityLive::class.java,
        Intent(app, CustomActivityLive::class.java)
            .putExtra("VIDEO_TYPE", EnumsLivestream.CUSTOM.type)).setup().get()

    /**
     * Both are getters, looked up on each use rather than held across tests.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Keeps local Room data from carrying over into the next test.
     */
    @After fun closeDatabases() = dropDatabases()

    /** The room of the signed-in broadcaster [me], opened as CustomActivityLive opens it. */
    private fun hostRoom(me: String) = Robolectric.buildActivity(VideoActivity::class.java, Intent(app, VideoActivity::class.java)
        .putExtra("CHANNEL", me).putExtra("ROLE", 1)).also { VideoActivity.broadcasterFirebaseUid = me }.setup()

    /** The sheet under [tag], once a new one has its view. */
    private fun sheet(room: VideoActivity, tag: String, old: Fragment? = null): Fragment {
        // A match must be a different instance from old and already have a view, so a sheet left
        // under the same tag by an earlier open is not taken for the new one.
        val find = { room.supportFragmentManager.findFragmentByTag(tag)?.takeIf { it !== old && it.view != null } }
        waitFor { find() != null }
        return find()!!
    }

    /** Runs a context menu item of the row. */
    private fun menuItem(row: View, title: String) {
        // ContextMenuBuilder is a hidden framework class, so it is built through reflection with
        // the row's context.
        val menu = Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
            .getConstructor(Context::class.java).newInstance(row.context) as ContextMenu
        // Fills the menu the way a long press would, through the row's context-menu creation
        // callbacks; first{} below throws if no item has the title.
        row.createContextMenu(menu)
        (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }.let { it.javaClass.getMethod("invoke").invoke(it) }
    }

    @Test
    fun feedShowsAdsAndStreamsAndOpensAStream() {
        val me = signInAs("Viewer", "viewer")
        val old = Timestamp(Date(System.currentTimeMillis() - 60_000))
        put("ADV/ad1", mapOf("title" to "Spring sale", "description" to "Half price", "t" to old))
        // g is the stream's tag, and the feed shows it as text in the row.
        put("LIVE/host1", mapOf("chid" to "Watches", "t" to old, "u" to "file:///x/c.jpg", "g" to "watch", "ty" to 2))
        // b holds the viewer's own uid, the case the first tap checks.
        put("LIVE/host2", mapOf("chid" to "Closed", "t" to old, "u" to "file:///x/d.jpg", "b" to listOf(me)))
        put("LIVE/noChid", mapOf("t" to old, "u" to "file:///x/e.jpg"))
        put("LIVE/noCover", mapOf("chid" to "No cover", "t" to old))
        put("LIVE/noTime", mapOf("chid" to "No time", "u" to "file:///x/f.jpg"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting explore brings up the fragment that holds mRecyclerView.
        main.findViewById<BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId = R.id.nav_explore
        // Three rows means the ad plus host1 and host2; every LIVE document missing chid, u or t
        // is left out.
        waitFor { main.findViewById<RecyclerView>(R.id.mRecyclerView)?.childCount == 3 }
        val list = main.findViewById<RecyclerView>(R.id.mRecyclerView)
        val shown = texts(list)
        assertTrue(shown.containsAll(listOf("Spring sale", "Half price", "Watches", "watch", "Closed")))
        assertFalse(shown.contains("No cover") || shown.contains("No time"))

        // A viewer in the stream's "b" stays out.
        row(list, "Closed")!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Cant enter", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // No audience document is written for the refused viewer.
        assertFalse(doc("LIVE/host2/AUD/$me").exists())

        // The tap opens VideoActivity as audience: CHANNEL is the stream document's id and ROLE is
        // 2, where the host's room uses 1.
        row(list, "Watches")!!.performClick()
        var started: Intent? = null
        waitFor { shadowOf(main).nextStartedActivity?.also { started = it } != null }
        assertEquals(listOf(VideoActivity::class.java.name, "host1", 2),
            started!!.run { listOf(component!!.className, getStringExtra("CHANNEL"), getIntExtra("ROLE", 0)) })
        // Joining raises INFO/vws to 1 and adds the viewer under AUD, keyed by uid, with the
        // stored profile name.
        settle()
        assertEquals(1L, doc("LIVE/host1/INFO/vws").getLong("vws"))
        assertEquals("Viewer", doc("LIVE/host1/AUD/$me").getString("name"))
    }

    @Test
    fun feedKeepsItsRowsWhenTheListChangesOrGoesWhileLoading() {
        signInAs("Viewer", "viewer")
        val old = Timestamp(Date(System.currentTimeMillis() - 60_000))
        put("ADV/ad1", mapOf("title" to "Spring sale", "description" to "Half price", "t" to old))
        put("LIVE/host1", mapOf("chid" to "Watches", "t" to old, "u" to "file:///x/c.jpg"))
        // Four more streams, 90 s old, bring the feed to 1 ad + 5 streams = 6 items.
        repeat(4) { put("LIVE/s$it", mapOf("chid" to "S$it", "t" to Timestamp(Date(System.currentTimeMillis() - 90_000)), "u" to "file:///x/s.jpg")) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.main_bottom_navigation)
        nav.selectedItemId = R.id.nav_explore
        // itemCount counts the adapter's data whether or not the rows are laid out.
        waitFor { main.findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter?.itemCount == 6 }
        val list = main.findViewById<RecyclerView>(R.id.mRecyclerView)
        val feed = main.supportFragmentManager.findFragmentByTag(RentFragment.TAG) as RentFragment

        // The stream has ended: tap it, then pull to refresh and scroll before either answer.
        ref("LIVE/host1").delete().await()
        row(list, "Watches")!!.performClick()
        feed.last_time_stamp = Timestamp.now()
        feed.getLivePost()
        list.scrollBy(0, list.height)
        // 5 items are the ad and the four s streams: the deleted stream's row is dropped, and
        // neither the refresh nor the scroll adds it back.
        waitFor { list.adapter!!.itemCount == 5 }
        assertNull(row(list, "Watches"))

        // Load more, then leave the tab before the answer.
        feed.getLiveStreamingVideo(false)
        nav.selectedItemId = R.id.nav_chats
        // Runs the tab's fragment transaction at once, so the view is gone before settle lets the
        // answer in.
        main.supportFragmentManager.executePendingTransactions()
        settle()
        assertNull(feed.view)
    }

    @Test
    fun goingLiveListsMissingFieldsThenWritesTheStreamAndOpensTheRoom() {
        val me = signInAs("Host", "hosty")
        // The settings tab's go-live row, with only what Android 13+ grants: camera and microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        // Stored before MainActivity is built, so the go-live row is on screen from the start.
        PreferencesUtility.btm_navi = 2
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.click(R.id.custom_streaming_settings_form)
        var started: Intent? = null
        waitFor { shadowOf(main).nextStartedActivity?.also { started = it } != null }
        assertEquals(CustomActivityLive::class.java.name, started!!.component?.className)
        // A var, because a new activity replaces it once the profile photo and a block are stored.
        var live = Robolectric.buildActivity(CustomActivityLive::class.java, started).setup().get()
        live.click(R.id.cover_card_view)
        // The cover card asks for an image through ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, shadowOf(live).nextStartedActivity.action)
        live.click(R.id.start_streaming_button)
        settle()
        // With no cover, tag or room name, all three missing fields are listed one per line, in
        // this order.
        assertEquals("Cover image is required\nTag is required\nRoom name is required",
            dialog().findViewById<TextView>(android.R.id.message)!!.text)
        dialog().dismiss()

        // The cover falls back to the profile photo; the user's blocks go into "b".
        PreferencesUtility.image_url = "file:///x/me.jpg"
        BlockRoomDatabase.getDatabase(live).blockDao().insert(Blocks("bad1", "Bad", 0L, "bad", null))
        // Started after the photo and the block are stored; the next check shows the cover is no
        // longer missing.
        live = startCustomLive()
        live.findViewById<EditText>(R.id.custom_room_name_edit_text).setText("Old coins")
        live.click(R.id.start_streaming_button)
        settle()
        // Only the tag is left: the room name was typed and the cover comes from image_url.
        assertEquals("Tag is required", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        dialog().dismiss()

        live.click(R.id.tag_button)
        dialog().findViewById<EditText>(R.id.categoryEditText)!!.setText("rare coins")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Spaces are removed, so rare coins becomes rarecoins.
        assertEquals("rarecoins", live.findViewById<TextView>(R.id.tag_button).text)

        advance()
        live.click(R.id.start_streaming_button)
        // Start writes LIVE/<uid>, keyed by the host's own uid.
        waitFor { doc("LIVE/$me").exists() }
        val stream = doc("LIVE/$me")
        // b carries the stored block's uid, bad1, and ty is EnumsExplore's live-stream type.
        assertEquals(listOf("Old coins", "rarecoins", "file:///x/me.jpg", EnumsExplore.LIVE_STREAM.type.toLong(), listOf("bad1")),
            listOf(stream.getString("chid"), stream.getString("g"), stream.getString("u"), stream.getLong("ty"), stream.get("b")))
        val shortLink = stream.getString("slk")!!
        // slk is a short dynamic link; resolving it gives the deep link with the host's uid as its
        // uid query parameter.
        val resolved = FirebaseDynamicLinks.getInstance().getDynamicLink(Intent(Intent.ACTION_VIEW, Uri.parse(shortLink))).await()
        assertEquals("https://app.example/?uid=$me", resolved!!.link.toString())

        // Four more simulated seconds let the delayed hand-off run: the form finishes and opens
        // the room as host, ROLE 1, with the same short link.
        advance(4)
        assertTrue(live.isFinishing)
        assertEquals(listOf(VideoActivity::class.java.name, me, 1, shortLink), shadowOf(live).nextStartedActivity.run {
            listOf(component!!.className, getStringExtra("CHANNEL"), getIntExtra("ROLE", 0), getStringExtra("SHORT_LINK")) })
    }

    @Test
    fun hostChatsPinsReactsManagesTheAudienceAndEndsTheStream() {
        val me = signInAs("Host", "hosty")
        PreferencesUtility.image_url = "file:///x/me.jpg"
        // The last room name and tag come back on the form.
        PreferencesUtility.live_stream_title = "Old coins"
        PreferencesUtility.live_stream_tag = "coins"
        val live = startCustomLive()
        live.click(R.id.start_streaming_button)
        waitFor { doc("LIVE/$me").exists() }
        advance(4)
        val room = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(live).nextStartedActivity).setup().get()
        val chat = room.findViewById<RecyclerView>(R.id.group_chat_recyclerView)
        // The room's messages are under LIVE/<host uid>/GC.
        val gc = db.collection("LIVE").document(me).collection("GC")

        // Send: a GC document, the row turns "Sent".
        room.click(R.id.live_chat_bubble)
        room.findViewById<EditText>(R.id.group_chat_msg_edit_text).setText("Welcome all")
        // Once the field has text, the send button is enabled.
        assertTrue(room.findViewById<View>(R.id.group_chat_send_button).isEnabled)
        room.click(R.id.group_chat_send_button)
        // The host's own row is polled until its status reads Sent.
        waitFor { row(chat, "Welcome all")?.let { texts(it).contains("Sent") } == true }
        // The GC document holds the text m, the sender uid and the sender's username um, taken
        // from PreferencesUtility.username.
        assertTrue(gc.get().await().documents.any { it.getString("m") == "Welcome all" && it.getString("uid") == me && it.getString("um") == "hosty" })

        // Another user's message arrives.
        put("USERS/fan1", mapOf("name" to "Fan", "um" to "fan1"))
        // Written as another client would write it, with a server timestamp; the room then adds a
        // row for it.
        gc.add(mapOf("m" to "Hello host", "name" to "Fan", "um" to "fan1", "uid" to "fan1", "ty" to EnumsMsg.MSG.type, "t" to FieldValue.serverTimestamp())).await()
        waitFor { row(chat, "Hello host") != null }
        val fan = { row(chat, "Hello host")!! }
        // Other users' rows show the sender's name but no Sent status.
        assertTrue(texts(fan()).contains("Fan") && !texts(fan()).contains("Sent"))

        // Pin it from the row's menu.
        menuItem(fan(), "Pin")
        settle()
        assertEquals("Fan [@fan1]: Hello host", doc("LIVE/$me/INFO/pin").getString("m"))
        assertTrue(room.findViewById<View>(R.id.pin_layout).isShown)
        assertEquals("Fan [@fan1]: Hello host", room.findViewById<TextView>(R.id.pin_message).text)

        // A reaction writes its trigger; the listener flies the emoji.
        var flying = 0
        // Counts the views added to animation_holder; each flying emoji adds one.
        room.findViewById<FrameLayout>(R.id.animation_holder).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { flying++ }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        room.click(R.id.emoji_button)
        room.click(R.id.happy_button)
        // One tap on happy_button brings the trigger count to 1.
        waitFor { doc("LIVE/$me/INFO/happy").getLong("trigger") == 1L }
        waitFor { flying == 1 }

        // Add and remove an admin, then kick, from the profile sheet.
        var profile: Fragment? = null
        // The first pass adds fan1 to field a of INFO/a and the second removes it, leaving an
        // empty list; the sheet's button label switches between the two.
        for ((label, admins) in listOf("Add Admin" to listOf("fan1"), "Remove Admin" to listOf())) {
            fan().performClick()
            // The sheet from the last pass is passed as old, so the wait takes the newly opened
            // one.
            profile = sheet(room, "BottomSheetProfile", profile)
            val button = profile.requireView().findViewById<TextView>(R.id.btm_add_admin)
            assertEquals(label, button.text)
            button.performClick()
            // A Firestore array reads back as a list, so == compares it with the Kotlin list
            // element by element.
            waitFor { doc("LIVE/$me/INFO/a").get("a") == admins }
            settle()
        }
        fan().performClick()
        profile = sheet(room, "BottomSheetProfile", profile)
        profile.requireView().findViewById<View>(R.id.btm_kick).performClick()
        // A kick writes one trigger document into the fan's own collection USERS/fan1/C.
        val inbox = db.collection("USERS").document("fan1").collection("C")
        waitFor { inbox.get().await().documents.isNotEmpty() }
        val trigger = inbox.get().await().documents.single()
        // trinum carries the kick code; uid and chid are both the host's uid, since the channel is
        // named after the host.
        assertEquals(listOf(EnumsMsg.TRIGGER.type.toLong(), EnumsMsg.KICK_AUDIENCE.type.toLong(), me, me),
            listOf(trigger.getLong("ty"), trigger.getLong("trinum"), trigger.getString("uid"), trigger.getString("chid")))

        // End the stream: the LIVE document goes.
        room.click(R.id.end_call_button)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(doc("LIVE/$me").exists())
        assertTrue(room.isFinishing)
    }

    @Test
    fun hostMutesOwnMicAndCameraAndTheRoomOutlivesARecreation() {
        val me = signInAs("Host", "hosty")
        val room = hostRoom(me)
        val engine = room.get().mRtcEngine!!
        room.get().click(R.id.btn_mute)
        room.get().click(R.id.mute_video)
        // Muting the camera stops the local video stream but leaves local video enabled.
        assertEquals(listOf(true, true, false), engine.run { listOf(isLocalAudioStreamMuted, isLocalVideoStreamMuted, isLocalVideoEnabled) })

        // A configuration change: the old engine is released, the new room joins with a new one.
        room.recreate()
        settle()
        // The static broadcaster uid survives the recreation.
        assertEquals(me, VideoActivity.broadcasterFirebaseUid)
        assertNotSame(engine, room.get().mRtcEngine)
        assertEquals(me, room.get().mRtcEngine!!.channelName)
    }

    @Test
    fun chatHistoryGoesAboveInOrderAndASendMarksItsOwnRow() {
        val me = signInAs("Host", "hosty")
        val gc = db.collection("LIVE").document(me).collection("GC")
        // A fan message written the way another client writes it, with a server timestamp.
        val fan = { m: String -> mapOf("m" to m, "name" to "Fan", "um" to "fan1", "uid" to "fan1", "ty" to EnumsMsg.MSG.type, "t" to FieldValue.serverTimestamp()) }
        gc.add(fan("first")).await()
        gc.add(fan("second")).await()
        val room = hostRoom(me).get()
        val chat = room.findViewById<RecyclerView>(R.id.group_chat_recyclerView).adapter as GroupChatListAdapter
        // 4 rows: the two stored messages, then the welcome string and the join notice that the
        // room adds on opening.
        waitFor { chat.dataSet.size == 4 }
        // Stored history sits above those two rows, oldest first.
        assertEquals(listOf("first", "second", app.getString(R.string.first_live_stream_msg), "joined the LIVE"), chat.dataSet.map { it.msg })

        // With 20 rows, a message that arrives before the send's answer drops row 0.
        repeat(17) { gc.add(fan("m$it")).await() }
        settle()
        // add is not awaited, so this write is still in flight while the send goes out.
        gc.add(fan("Hello host"))
        room.findViewById<EditText>(R.id.group_chat_msg_edit_text).setText("Welcome all")
        room.click(R.id.group_chat_send_button)
        settle()
        // send_index 2 marks the host's own delivered row, while an incoming message keeps -1.
        assertEquals(listOf(2, -1), listOf("Welcome all", "Hello host").map { m -> chat.dataSet.single { it.msg == m }.send_index })
    }

    @Test
    fun audienceGiftGoesFromRequestToThePaidAmount() {
        val me = signInAs("Fan", "fan1")
        // csai is expected unchanged in the payment document below.
        put("LIVE/host1", mapOf("chid" to "Old coins", "t" to Timestamp.now(), "u" to "file:///x/c.jpg",
            "name" to "Hostess", "um" to "hostess", "csai" to "acct_1"))
        var intent: Intent? = null
        // openLiveStreamVideo hands the room intent to the callback; only the intent is kept.
        Utility.openLiveStreamVideo(app, "host1") { _, i, _ -> intent = i }
        waitFor { intent != null }
        val room = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()

        // The gift button is shown to a viewer in someone else's room.
        assertTrue(room.findViewById<View>(R.id.gift_button).isShown)
        room.click(R.id.gift_button)
        val paying = sheet(room, "BottomSheetPaying").requireView()
        paying.findViewById<EditText>(R.id.bottom_sheet_paying_amount_edit_text).setText("10.50")
        paying.findViewById<View>(R.id.bottom_sheet_paying_send_button).performClick()
        // Requests are found by ouid, the paying viewer's uid.
        val hangs = db.collection("HANG").whereEqualTo("ouid", me)
        waitFor { hangs.get().await().documents.isNotEmpty() }
        val hang = hangs.get().await().documents.single()
        // pr is in cents, so 10.50 becomes 1050; uid is the host's channel, and ty starts as
        // PENDING.
        assertEquals(listOf(1050L, "host1", "acct_1", EnumsLivestreamPayment.PENDING.type.toLong()),
            listOf(hang.getLong("pr"), hang.getString("uid"), hang.getString("csai"), hang.getLong("ty")))

        // The server's answers: a client secret shows the card form, then the payment is paid.
        hang.reference.update(mapOf("ty" to EnumsLivestreamPayment.CLIENT_SECRET_CREATED.type, "client_secret" to "pi_1_secret")).await()
        waitFor { paying.findViewById<View>(R.id.bottom_sheet_paying_card_layout).visibility == View.VISIBLE }
        hang.reference.update(mapOf("ty" to EnumsLivestreamPayment.PAID.type)).await()
        // After PAID the room shows the amount in whole dollars: 1050 cents shows as $10, without
        // the 50 cents.
        waitFor { room.findViewById<View>(R.id.hang_flower_value).visibility == View.VISIBLE }
        assertEquals("$10", room.findViewById<TextView>(R.id.hang_flower_value).text)
        assertEquals("Hostess", room.findViewById<TextView>(R.id.paying_name).text)
        settle()
        // Once paid, the paying sheet is removed.
        assertTrue(room.supportFragmentManager.findFragmentByTag("BottomSheetPaying") == null)
    }
}
