/*
 * Robolectric tests drive MainActivity's settings tab and the screens it opens. They cover
 * pull-to-refresh follow counts, photo upload and removal, bio and name edits, the block list, and
 * the role gate on the bundle row. They also cover the followers list with its profile sheet for
 * follow, unfollow, block and unblock. openSettings must run first in each test, because it sets
 * me, main and settings, which every helper reads. Firestore is reached through doc, which turns a
 * slash path into a DocumentReference. Screens open through openRow, which clicks a row and checks
 * the started intent, and start, which builds that activity from the intent.
 */
package qjh.liveauctionx

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.*
import com.todou.nestrefresh.RefreshHeaderView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import qjh.liveauctionx.Admin.JoinUsActivity
import qjh.liveauctionx.Block.*
import qjh.liveauctionx.Bundle.BundleActivity
import qjh.liveauctionx.Follow.FollowActivity
import qjh.liveauctionx.Fragments.SettingsFragment
import qjh.liveauctionx.Settings.EditNameActivity
import qjh.liveauctionx.Utility.PreferencesUtility
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private lateinit var me: String
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var settings: SettingsFragment
    /**
     * The signed-in user's document, which is valid only after openSettings has set me.
     */
    private fun user() = doc("USERS/$me")

    /** Signs in, starts MainActivity on the explore tab and selects the settings tab. */
    private fun openSettings(role: String? = null) {
        me = signIn()
        PreferencesUtility.init(RuntimeEnvironment.getApplication())
        PreferencesUtility.btm_navi = 0
        PreferencesUtility.profile_name = "maria"
        // role defaults to null, and roleGateSendsUserRoleToJoinUs passes "0" to reach
        // JoinUsActivity.
        PreferencesUtility.firebaseRole = role
        // The seeded name "maria" is what EditNameActivity prefills and what the avatar label's
        // initial comes from.
        user().set(mapOf("name" to "maria", "um" to "maria1")).await()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId = R.id.nav_settings
        settle()
        // The cast fails if the tag maps to a different fragment type.
        settings = main.get().supportFragmentManager.findFragmentByTag(SettingsFragment.TAG) as SettingsFragment
    }

    private fun <T : View> find(id: Int): T = settings.requireView().findViewById(id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * This advances the main looper by two seconds and runs anything posted up to then. Tests call
     * it before tapping the same control again and before checking the header has hidden.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun sheetView(): View {
        settle()
        // Bottom sheets are looked up in the fragment's child manager under the tag "lelele".
        return (settings.childFragmentManager.findFragmentByTag("lelele") as DialogFragment).requireView()
    }

    /** Clicks a settings row and returns the intent it started, checking the screen. */
    private fun openRow(id: Int, screen: Class<*>): Intent {
        later()
        find<View>(id).performClick()
        settle()
        // This returns the started intent after asserting its target class, so callers can build
        // the activity from it.
        return shadowOf(main.get()).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }
    }

    private fun <A : Activity> start(id: Int, screen: Class<A>): A =
        Robolectric.buildActivity(screen, openRow(id, screen)).setup().get()

    @Test
    fun pullToRefreshSumsFollowCounts() {
        openSettings()
        user().collection("NUMFWER").document("a").set(mapOf("num" to 3)).await()
        user().collection("NUMFWER").document("b").set(mapOf("num" to 5)).await()
        // Document c has no "num" field, so followers are expected as 3 + 5 = 8 and following as
        // 2.
        user().collection("NUMFWER").document("c").set(mapOf("x" to 1)).await()
        user().collection("NUMFING").document("a").set(mapOf("num" to 2)).await()

        // The list dragged past its top, as the user pulls: the header's behaviour starts the refresh.
        val scroll = find<NestedScrollView>(R.id.settings_form_nested_scroll_view)
        // The scroll must accept the nested scroll. The dispatch then reports 60 pixels of upward
        // drag that the content could not consume, as a pull at the top would.
        assertTrue(scroll.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH))
        scroll.dispatchNestedScroll(0, 0, 0, -60, null, ViewCompat.TYPE_TOUCH, IntArray(2))
        val header = find<RefreshHeaderView>(R.id.view_refresh_header)
        assertEquals(View.VISIBLE, header.visibility)

        waitFor { text(header.rootView, R.id.follower_number) == "8" && text(header.rootView, R.id.following_number) == "2" }
        assertEquals(8, PreferencesUtility.followers)
        assertEquals(2, PreferencesUtility.following)
        later()
        // Two seconds after the refresh finishes, the header is expected to be invisible again.
        assertEquals(View.INVISIBLE, header.visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickPhotoUploadsItThenRemovePhotoDeletesIt() {
        openSettings()
        val png = File(RuntimeEnvironment.getApplication().cacheDir, "pick.png")
        // This creates a 16 by 16 solid PNG in the cache directory, whose file URI is returned as
        // the picker's result.
        val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        find<View>(R.id.settings_form_profile_image_layout).performClick()
        sheetView().findViewById<View>(R.id.bottom_sheet_ex_open_gallery).performClick()
        // The sheet's gallery button must start ACTION_PICK for a result. The same intent is
        // passed back to receiveResult so the fragment matches it.
        val pick = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(main.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))

        // This wait gets 10 seconds because it covers the upload, the Firestore write and the
        // image load.
        waitFor(10000) { PreferencesUtility.image_url != null && settings.imgb_avatar_wrap.drawable != null }
        val url = PreferencesUtility.image_url!!
        // The stored URL's path must point to an existing file under TOD_PROFILE_IMAGES/<me>/, and
        // the same URL must be saved in "u".
        val stored = File(Uri.parse(url).path!!)
        assertTrue(stored.isFile && stored.path.contains("TOD_PROFILE_IMAGES/$me/"))
        assertEquals(url, user().get().await().getString("u"))
        assertEquals(View.GONE, settings.uploading_progress_bar.visibility)

        // With a photo shown the tap opens the viewer; the long press keeps the options sheet.
        later()
        find<View>(R.id.settings_form_profile_image_layout).performLongClick()
        sheetView().findViewById<View>(R.id.bottom_sheet_ex_remove).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { user().get().await().data?.containsKey("u") == false }
        assertFalse(stored.exists())
        assertNull(PreferencesUtility.image_url)
        assertNull(settings.imgb_avatar_wrap.drawable)
        // Without a photo, the label shows the uppercased initial of profile_name, "maria" giving
        // "M".
        assertEquals("M", settings.settings_profile_image_label.text.toString())
        assertEquals(View.VISIBLE, settings.settings_profile_image_label.visibility)
    }

    @Test
    fun editBioAndName() {
        openSettings()
        find<View>(R.id.bio_layout).performClick()
        val bio = sheetView()
        // The padded text checks that the bio is trimmed before it is stored, shown and cached.
        bio.findViewById<EditText>(R.id.bottom_sheet_bio_edit_text).setText("  Vintage watches  ")
        bio.findViewById<Button>(R.id.bottom_sheet_bio_save).performClick()
        settle()
        assertEquals("Vintage watches", user().get().await().getString("pbio"))
        assertEquals("Vintage watches", PreferencesUtility.profile_bio)
        assertEquals("Vintage watches", text(settings.requireView(), R.id.my_bio_settings_form))

        val edit = start(R.id.edit_name_settings_form, EditNameActivity::class.java)
        val field = edit.findViewById<EditText>(R.id.edit_name_edit_text)
        assertEquals("maria", field.text.toString())
        // A blank name must be refused with a field error, and the screen must stay open.
        field.setText("   ")
        edit.findViewById<Button>(R.id.edit_name_save_button).performClick()
        assertNotNull(field.error)
        assertFalse(edit.isFinishing)
        later()
        field.setText("Maria Lopez")
        edit.findViewById<Button>(R.id.edit_name_save_button).performClick()
        settle()
        assertTrue(edit.isFinishing)
        assertEquals("Maria Lopez", user().get().await().getString("name"))
        // A pause and resume is needed before the settings tab shows the new name.
        main.pause().resume()
        settle()
        assertEquals("Maria Lopez", text(settings.requireView(), R.id.name_wrap))
    }

    @Test
    fun blockRowListsStoredBlocksAndTogglesOne() {
        openSettings()
        val dao = BlockRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).blockDao()
        // Blocks left from earlier tests are removed, so the list holds exactly the two inserted
        // here.
        dao.getAllBlocks()?.forEach { dao.delete(it.uid) }
        dao.insert(Blocks("u_ann", "Ann", 1L, "ann", null))
        dao.insert(Blocks("u_tom", "Tom", 2L, "tom", null))

        // A garbage collection before onCreate must not cost the list its adapter.
        val list = Robolectric.buildActivity(BlockActivity::class.java, openRow(R.id.block_user_settings_form, BlockActivity::class.java))
            .also { System.gc() }.setup().get().findViewById<RecyclerView>(R.id.block_recycler_view)
        waitFor { list.childCount == 2 }
        assertEquals("Ann", text(list.getChildAt(0), R.id.block_name))
        assertEquals("Tom", text(list.getChildAt(1), R.id.block_name))

        val button = list.getChildAt(0).findViewById<Button>(R.id.block_button)
        assertEquals("Unblock", button.text.toString())
        // Unblocking deletes the Room row at once, but the list keeps both items and the same
        // button switches to "Block". A second tap stores Ann again.
        button.performClick()
        assertNull(dao.getBlock("u_ann"))
        assertEquals("Block", button.text.toString())
        settle()
        assertEquals(2, list.adapter!!.itemCount)
        later()
        button.performClick()
        assertEquals("Ann", dao.getBlock("u_ann")!!.name)
        assertEquals("Unblock", button.text.toString())
    }

    @Test
    fun roleGateSendsUserRoleToJoinUs() {
        openSettings(role = "0")
        val join = start(R.id.bundle_settings_form, JoinUsActivity::class.java)
        assertTrue(join.findViewById<TextView>(R.id.join_us_text).text.isNotBlank())

        // With role "1" the same row opens BundleActivity instead, and openRow's assertion checks
        // this.
        PreferencesUtility.firebaseRole = "1"
        openRow(R.id.bundle_settings_form, BundleActivity::class.java)
    }

    private val bob = "u_bob"
    /**
     * The path is split into collection and id pairs and chained, so "USERS/me/FWER/u_bob"
     * resolves to USERS/me, then FWER/u_bob. The path needs an even number of segments, since an
     * odd count leaves a one-element chunk that the destructuring cannot unpack.
     */
    private fun doc(path: String): DocumentReference = path.split('/').chunked(2)
        .fold(null as DocumentReference?) { d, (c, id) -> (d?.collection(c) ?: FirebaseFirestore.getInstance().collection(c)).document(id) }!!

    /** Bob follows me and has 4 followers counted in NUMFWER. */
    private fun givenBobFollowsMe() {
        doc("USERS/$bob").set(mapOf("name" to "Bob Stone", "um" to "bob", "pbio" to "Collector")).await()
        // The single counter document makes Bob's follower count 4 on his profile sheet.
        doc("USERS/$bob/NUMFWER/a").set(mapOf("num" to 4)).await()
        // The FWER entry under me is what puts Bob on my followers list.
        doc("USERS/$me/FWER/$bob").set(mapOf("uid" to bob, "t" to Timestamp.now())).await()
    }

    private fun firstRow(list: FollowActivity): View {
        val rows = list.findViewById<RecyclerView>(R.id.follow_recycler_view)
        // A row can exist before its name is bound, so the wait also needs the name text to be
        // filled in.
        waitFor { rows.childCount == 1 && text(rows.getChildAt(0), R.id.follow_name).isNotEmpty() }
        return rows.getChildAt(0)
    }

    /** Taps the list's row, which opens that user's profile sheet. */
    private fun tapRow(list: FollowActivity): View {
        firstRow(list).performClick()
        waitFor { list.supportFragmentManager.findFragmentByTag("BottomSheetProfile")?.view != null }
        return list.supportFragmentManager.findFragmentByTag("BottomSheetProfile")!!.requireView()
    }

    /** My followers list, opened from the settings tab, and a tap on Bob's row. */
    private fun bobsSheet(): View = tapRow(start(R.id.follower_cell, FollowActivity::class.java))

    private fun exists(path: String) = doc(path).get().await().exists()

    private fun clickDialogButton(label: String) {
        // This is a depth-first search for the first Button whose text equals the label.
        fun find(v: View): View? = when {
            v is Button && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        (find(ShadowDialog.getLatestDialog().window!!.decorView) ?: throw AssertionError("no button $label")).performClick()
        settle()
    }

    @Test
    fun followersListFromSettingsShowsFollowerAndOpensProfile() {
        openSettings()
        givenBobFollowsMe()
        val list = start(R.id.follower_cell, FollowActivity::class.java)
        val row = firstRow(list)
        assertEquals("Bob Stone", text(row, R.id.follow_name))
        assertEquals("@bob", text(row, R.id.follow_username))

        val sheet = tapRow(list)
        assertEquals("Bob Stone", text(sheet, R.id.name_profile))
        assertEquals("@bob", text(sheet, R.id.username_profile))
        assertEquals("Collector", text(sheet, R.id.bio_profile))
    }

    @Test
    fun followThenUnfollowWritesBothSidesAndCounts() {
        openSettings()
        givenBobFollowsMe()
        val sheet = bobsSheet()
        val button = sheet.findViewById<Button>(R.id.profile_button)
        waitFor { button.visibility == View.VISIBLE && text(sheet, R.id.follower_number) == "4" }
        assertEquals("Follow", button.text.toString())

        // Following writes both FING under me and FWER under Bob, raises his count from 4 to 5,
        // and sets my following preference to 1. Unfollowing reverses all three.
        button.performClick()
        settle()
        assertEquals("Following", button.text.toString())
        assertEquals(bob, doc("USERS/$me/FING/$bob").get().await().getString("uid"))
        assertEquals(me, doc("USERS/$bob/FWER/$me").get().await().getString("uid"))
        assertEquals("5", text(sheet, R.id.follower_number))
        assertEquals(1, PreferencesUtility.following)

        later()
        button.performClick()
        settle()
        assertEquals("Follow", button.text.toString())
        assertFalse(exists("USERS/$me/FING/$bob") || exists("USERS/$bob/FWER/$me"))
        assertEquals("4", text(sheet, R.id.follower_number))
        assertEquals(0, PreferencesUtility.following)
    }

    @Test
    fun blockStoresBlockAndRemovesFollowThenLaterSheetUnblocks() {
        openSettings()
        givenBobFollowsMe()
        // Following Bob in both directions beforehand makes the sheet open showing "Following", so
        // block can be shown removing those documents.
        doc("USERS/$me/FING/$bob").set(mapOf("uid" to bob, "t" to Timestamp.now())).await()
        doc("USERS/$bob/FWER/$me").set(mapOf("uid" to me, "t" to Timestamp.now())).await()
        val dao = BlockRoomDatabase.getDatabase(RuntimeEnvironment.getApplication()).blockDao()
        // Any block from an earlier test is cleared, so the sheet starts on "Block".
        dao.delete(bob)
        val sheet = bobsSheet()
        val block = sheet.findViewById<TextView>(R.id.btm_block)
        val button = sheet.findViewById<Button>(R.id.profile_button)
        waitFor { block.visibility == View.VISIBLE && button.text.toString() == "Following" }
        assertEquals("Block", block.text.toString())

        block.performClick()
        settle()
        clickDialogButton("Block")
        // Blocking sets "b" to exactly [bob], stores him in Room, removes both follow documents
        // and disables the follow button.
        assertEquals(listOf(bob), doc("USERS/$me").get().await()["b"])
        assertEquals("Bob Stone", dao.getBlock(bob)!!.name)
        assertFalse(exists("USERS/$me/FING/$bob") || exists("USERS/$bob/FWER/$me"))
        assertEquals("Unblock", block.text.toString())
        assertFalse(button.isEnabled)

        // A sheet opened later takes the stored block: its tap unblocks.
        val unblock = bobsSheet().findViewById<TextView>(R.id.btm_block)
        waitFor { unblock.visibility == View.VISIBLE }
        assertEquals("Unblock", unblock.text.toString())
        unblock.performClick()
        settle()
        clickDialogButton("Unblock")
        // Unblocking leaves "b" as an empty list and deletes the Room row.
        assertEquals(emptyList<String>(), doc("USERS/$me").get().await()["b"])
        assertNull(dao.getBlock(bob))
        assertEquals("Block", unblock.text.toString())
    }
}
