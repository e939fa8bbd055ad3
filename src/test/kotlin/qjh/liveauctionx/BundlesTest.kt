/*
 * Robolectric tests of the bundle screens: the paged list in BundleActivity, creating and editing
 * in AdminActivity, and the preview opened from a card. Each test seeds Firestore's BUNDLES
 * collection with `bundle`, builds a screen with `open` or `list`, drives it through clicks, menu
 * items and reflective calls into the refresh library's private methods, then checks both the
 * adapter's data and the stored documents. Robolectric records started activities instead of
 * launching them, so `started` takes the recorded intent and the test builds the next screen from
 * it: act, read the intent, then open.
 */
package qjh.liveauctionx

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.todou.nestrefresh.LoadMoreFooterView
import com.todou.nestrefresh.RefreshHeaderView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import qjh.liveauctionx.Admin.AdminActivity
import qjh.liveauctionx.Bundle.BundleActivity
import qjh.liveauctionx.Chats.ChatRoomActivity
import qjh.liveauctionx.Enums.EnumsExplore
import qjh.liveauctionx.Explore.ExplorePreviewActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BundlesTest {
    /**
     * A getter, so every use calls FirebaseFirestore.getInstance() again instead of holding one
     * instance.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Seeds one bundle keyed by id, with title "T"+id, des "D"+id, price 25 and "t" set secondsAgo
     * seconds before now. A larger secondsAgo gives an older "t": with i * 10 for i = 1..12, b01
     * is the newest and b12 the oldest, and the newest-first assertions depend on this.
     */
    private fun bundle(id: String, uid: String, secondsAgo: Long, urls: List<String> = listOf("file:///none/$id.png"), vws: Long = 0) =
        db.collection("BUNDLES").document(id).set(mapOf("uid" to uid, "title" to "T$id", "des" to "D$id", "pr" to 25L, "vws" to vws,
            "ty" to EnumsExplore.BUNDLES.type, "urls" to urls, "t" to Timestamp(Timestamp.now().seconds - secondsAgo, 0))).await()

    /**
     * The reified T lets the class be given as a type argument. setup() takes the activity through
     * create, start and resume, and a null intent starts it without extras.
     */
    private inline fun <reified T : Activity> open(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** As the settings row starts it (no extras), after its first page. */
    private fun list(intent: Intent? = null): BundleActivity = open<BundleActivity>(intent).also { a ->
        waitFor { a.findViewById<ProgressBar>(R.id.explore_progress_bar).visibility == View.GONE }
    }

    /**
     * Waits for a recorded start, then consumes it with nextStartedActivity. The peek inside the
     * wait does not consume, so a second call needs a second start.
     */
    private fun started(from: Activity): Intent = shadowOf(from).run { waitFor { peekNextStartedActivity() != null }; nextStartedActivity }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    /**
     * Reads the adapter's data set, so it checks loaded items whether or not their rows have been
     * laid out.
     */
    private fun titles(a: BundleActivity) = a.adapter.dataSet.map { it.title }

    private fun row(a: Activity, position: Int, list: Int = R.id.mRecyclerView): View {
        val rv = a.findViewById<RecyclerView>(list)
        // The holder appears only after layout has bound the row, which can happen after the data
        // arrives. A plain lookup could return null.
        waitFor { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** What the footer runs at the end. */
    private fun loadMore(a: Activity) = LoadMoreFooterView::class.java.getDeclaredMethod("startLoadMore")
        .apply { isAccessible = true }.invoke(a.findViewById<LoadMoreFooterView>(R.id.rent_view_footer))

    /**
     * Validation messages arrive as toasts. This returns the text of the most recent toast.
     */
    private fun done(a: AdminActivity): String? = shadowOf(a).clickMenuItem(R.id.action_done).let { ShadowToast.getTextOfLatestToast() }

    @Test
    fun listShowsNewestFirstAndLoadsNextPages() {
        // Twelve bundles 10 seconds apart: b01 is 10 s old and b12 is 120 s old.
        for (i in 1..12) bundle("b%02d".format(i), "owner", i * 10L)
        val a = list()
        // The first page stops at ten items, b01 to b10, newest first.
        assertEquals((1..10).map { "Tb%02d".format(it) }, titles(a))
        // A price of 25 is shown as "$25".
        assertEquals(listOf("Tb01", "$25"), listOf(R.id.explore_preview_name, R.id.explore_preview_price)
            .map { row(a, 0).findViewById<TextView>(it).text.toString() })
        loadMore(a)
        // Waits for the second page, then settles so that any duplicate or extra items would also
        // have arrived.
        waitFor { titles(a).size >= 12 }
        settle()
        assertEquals((1..12).map { "Tb%02d".format(it) }, titles(a))
        loadMore(a) // an empty page: nothing older
        settle()
        // Still twelve, so the empty page neither adds nor repeats items.
        assertEquals(12, titles(a).size)
    }

    @Test
    fun mineShowsOnlyTheSignedInUsersBundles() {
        val me = signIn()
        // Stored newest first: m1, then o1, then m2.
        bundle("m1", me, 10); bundle("o1", "other", 20); bundle("m2", me, 30)
        val all = list()
        assertEquals(listOf("Tm1", "To1", "Tm2"), titles(all))
        // The "me" menu item starts a new BundleActivity, which is built from its intent.
        shadowOf(all).clickMenuItem(R.id.action_me)
        // Only bundles whose uid is the signed-in user remain, in the same order.
        assertEquals(listOf("Tm1", "Tm2"), titles(list(started(all))))
    }

    @Test
    fun createBundleWithPhotoAndRequiredFields() {
        val me = signIn()
        val listScreen = list()
        shadowOf(listScreen).clickMenuItem(R.id.action_add)
        val a = open<AdminActivity>(started(listScreen))
        // On an empty form, each press of done reports the first missing field, in the order
        // title, description, photo, price.
        assertEquals("Title required", done(a))
        a.field(R.id.name_edit_text).setText("Camera kit")
        assertEquals("Description required", done(a))
        a.field(R.id.bio_edit_text).setText("Two lenses")
        assertEquals("Photo required", done(a))

        // Photo: the first slot, the sheet's gallery option, the picked image.
        shadowOf(a.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Taps photo slot 0, which shows the "BottomSheetEx" sheet, and chooses its gallery
        // option. The ACTION_PICK request is answered with the file's Uri through receiveResult,
        // because no picker runs under Robolectric.
        fun pick(file: File) {
            row(a, 0, R.id.photos_admin_recyclerview).performClick()
            settle()
            val sheet = a.supportFragmentManager.findFragmentByTag("BottomSheetEx") as DialogFragment
            sheet.dialog!!.findViewById<View>(R.id.bottom_sheet_ex_open_gallery).performClick()
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // A file that can't be read ends the loading, so the slot can be tapped again.
        pick(File(a.cacheDir, "gone.png"))
        // Allows a longer wait of 10000 for the failed load to clear isLoading.
        waitFor(10000) { !a.isLoading }
        val png = File(a.cacheDir, "pick.png")
        // Writes a real 8 by 8 PNG so that the second pick has an image that can be decoded.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        pick(png)
        // The slot is ready when it has stopped uploading and its data is a file: URL other than
        // the picked file's, meaning the uploaded copy's URL has replaced it.
        waitFor(10000) { a.adapter.dataSet[0].let { !it.isUploading && it.data.startsWith("file:") && !it.data.endsWith("pick.png") } }
        val url = a.adapter.dataSet[0].data
        // The uploaded copy is stored under BUNDLES/{uid}, with a name that starts with the slot
        // index 0.
        assertTrue(File(Uri.parse(url).path!!).path.contains("firebase-storage/BUNDLES/$me/0_"))

        // A price of "0" is rejected with the same message as an empty price.
        a.field(R.id.price_edit_text).setText("0")
        assertEquals("Price required", done(a))
        a.field(R.id.price_edit_text).setText("30")
        done(a)
        assertTrue(a.isFinishing)
        // single() fails unless exactly one document was written.
        val d = db.collection("BUNDLES").get().await().documents.single()
        // Checks the stored fields: "vws" starts at 0, "ty" comes back as a Long, the first URL
        // equals the uploaded copy's URL, and "t" is set.
        assertEquals(listOf(me, "Camera kit", "Two lenses", 30L, 0L, EnumsExplore.BUNDLES.type.toLong(), url, true), listOf(d.getString("uid"), d.getString("title"),
            d.getString("des"), d.getLong("pr"), d.getLong("vws"), d.getLong("ty"), (d.get("urls") as List<*>)[0], d.getTimestamp("t") != null))
    }

    @Test
    fun editAndDeleteOwnBundle() {
        val me = signIn()
        bundle("m1", me, 10)
        // With the IS_MINE extra, each row shows edit and delete buttons.
        val mine = list(Intent().putExtra(BundleActivity.IS_MINE, true))
        row(mine, 0).findViewById<View>(R.id.edit_button).performClick()
        val edit = open<AdminActivity>(started(mine))
        assertEquals("Tm1", edit.field(R.id.name_edit_text).text.toString())
        edit.field(R.id.name_edit_text).setText("Renamed")
        edit.field(R.id.price_edit_text).setText("40")
        // Saving an edit reports "Updated". The settle before reading lets the write finish.
        assertEquals("Updated", done(edit))
        settle()
        val doc = db.collection("BUNDLES").document("m1").get().await()
        assertEquals("Renamed", doc.getString("title"))
        assertEquals(40L, doc.getLong("pr"))

        // Delete asks for confirmation in an AlertDialog, and its positive button confirms.
        row(mine, 0).findViewById<View>(R.id.delete_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The document is gone from Firestore and the row is gone from the adapter.
        assertFalse(db.collection("BUNDLES").document("m1").get().await().exists())
        assertEquals(0, mine.adapter.itemCount)
    }

    @Test
    fun openingBundleCountsViewShowsPhotosAndChatsWithOwner() {
        signIn()
        // Two photo URLs and a stored count of 7 views.
        bundle("o1", "owner", 10, listOf("file:///none/1.png", "file:///none/2.png"), vws = 7)
        // The owner's USERS document supplies the name "Olga" that is passed to the chat later.
        db.collection("USERS").document("owner").set(mapOf("uid" to "owner", "name" to "Olga", "um" to "olga")).await()
        val a = list()
        // A refresh that brings a newer bundle lands before the tapped card's fetch.
        val card = row(a, 0)
        // o0 is 5 s old, newer than o1, so the refresh puts it at position 0.
        bundle("o0", "owner", 5)
        RefreshHeaderView::class.java.getDeclaredMethod("startRefresh").apply { isAccessible = true }
            .invoke(a.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header))
        // Clicks the card view that was taken before the refresh, while it was still bound to o1.
        card.performClick()
        val p = open<ExplorePreviewActivity>(started(a))
        // The list has refreshed to To0 and To1, yet the preview shows To1, the card that was
        // tapped.
        assertEquals(listOf("To0", "To1"), titles(a))
        // Opening the bundle raises the stored count from 7 to 8, while the preview shows the 7 it
        // read.
        assertEquals(8L, db.collection("BUNDLES").document("o1").get().await().getLong("vws"))
        assertEquals("To1", p.findViewById<TextView>(R.id.explore_preview_title).text.toString())
        assertEquals("7 views", p.findViewById<TextView>(R.id.explore_number_of_views).text.toString())
        // Each URL becomes one pager page and one tab: two of each.
        assertEquals(2, p.findViewById<ViewPager>(R.id.explore_preview_view_pager).adapter!!.count)
        assertEquals(2, p.findViewById<TabLayout>(R.id.preview_tablayout_2).tabCount)

        p.findViewById<View>(R.id.explore_preview_rent_button).performClick()
        val chat = started(p)
        // The rent button starts ChatRoomActivity with the owner's uid and the name from USERS.
        assertEquals(ChatRoomActivity::class.java.name, chat.component!!.className)
        assertEquals("owner", chat.getStringExtra(ChatRoomActivity.CHAT_ROOM_UID))
        assertEquals("Olga", chat.getStringExtra(ChatRoomActivity.CHAT_ROOM_NAME))
    }
}
