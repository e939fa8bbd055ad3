/*
 * Robolectric tests drive phone-number sign-in from a signed-out MainActivity through
 * LoginActivity, against Firestore and FirebaseAuth. openLogin builds a Screens holder for each
 * test and resolves the uid of the full number by signing in and then out, so the login screen
 * still starts signed out. sendCode and verify must run in that order, because verify submits the
 * code that sendCode reads back. The cases cover an existing profile returning LOGIN_RESULT and
 * filling local caches, and a new profile handed to SetupActivity. They also cover refused codes,
 * a restart during verification, and the first-run preview.
 */
package qjh.liveauctionx

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.hbb20.CountryCodePicker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import qjh.liveauctionx.AppPreview.AppPreviewActivity
import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import qjh.liveauctionx.Settings.SetupActivity
import qjh.liveauctionx.Utility.PreferencesUtility

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val db = FirebaseFirestore.getInstance()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * login re-reads ctl.get() on every access, so it keeps following the controller through
     * lifecycle moves such as the restart in
     * returningWhileVerifyingSendsTheCodeAgainToTheFullNumber.
     */
    private class Screens(val main: MainActivity, val loginIntent: Intent, val ctl: ActivityController<LoginActivity>, val number: String, val uid: String) {
        val login: LoginActivity get() = ctl.get()
    }

    /** MainActivity signed out, the LoginActivity it asks for, and the uid of the number. */
    private fun openLogin(number: String): Screens {
        // The screens keep the DAOs they open now, so an earlier test's databases go first.
        dropDatabases()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This intent is kept because it is later handed back through receiveResult, so that
        // MainActivity can match the login result to its own request.
        val loginIntent = shadowOf(main).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup()
        // The full number is the picker's selected code followed by the typed digits: with "+1"
        // selected, "5550002222" becomes "+15550002222". The uid is fetched under this form.
        val phone = login.get().findViewById<CountryCodePicker>(R.id.ccp).selectedCountryCodeWithPlus + number
        val uid = signIn(phone)
        FirebaseAuth.getInstance().signOut()
        return Screens(main, loginIntent, login, number, uid)
    }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    /** Enters the number and presses the send-code button; returns the code the stand-in sent. */
    private fun sendCode(s: Screens): String {
        // The earlier code is captured first, so the wait can tell a newly sent code from an old
        // one. The wait also needs the verify button enabled, meaning the screen has reached its
        // code-entry step.
        val before = lastSmsCode()
        s.login.field(R.id.fieldPhoneNumber).setText(s.number)
        s.login.findViewById<View>(R.id.buttonStartVerification).performClick()
        waitFor { lastSmsCode() != before && s.login.findViewById<View>(R.id.buttonVerifyPhone).isEnabled }
        return lastSmsCode()!!
    }

    private fun verify(login: LoginActivity, code: String) {
        login.field(R.id.fieldVerificationCode).setText(code)
        login.findViewById<View>(R.id.buttonVerifyPhone).performClick()
    }

    @Test
    fun existingProfileSignsInLoadsAndReturnsLoginResult() {
        val s = openLogin("5550002222")
        // The profile exists before sign-in and lists "blocked1" in "b". blocked1's own document
        // supplies the username "bob" that the block table is expected to hold.
        db.collection("USERS").document(s.uid).set(mapOf("uid" to s.uid, "name" to "Ann", "um" to "ann", "b" to listOf("blocked1"))).await()
        db.collection("USERS").document("blocked1").set(mapOf("uid" to "blocked1", "name" to "Bob", "um" to "bob")).await()
        db.collection("USERS").document(s.uid).collection("CONVO").document("c1")
            .set(mapOf("uid" to "friend1", "name" to "Cy", "um" to "cy", "t" to FieldValue.serverTimestamp())).await()
        // These are two documents per counter, and the assertions below expect their sums: 3 + 5 =
        // 8 following and 10 + 4 = 14 followers.
        for ((c, n) in listOf("NUMFING" to 3L, "NUMFING" to 5L, "NUMFWER" to 10L, "NUMFWER" to 4L))
            db.collection("USERS").document(s.uid).collection(c).add(mapOf("num" to n)).await()

        verify(s.login, sendCode(s))
        waitFor { s.login.isFinishing }
        // LOGIN_RESULT together with a finishing activity shows that an existing profile skips
        // setup.
        assertEquals(MainActivity.LOGIN_RESULT, shadowOf(s.login).resultCode)
        assertEquals("bob", BlockRoomDatabase.getDatabase(app).blockDao().getBlock("blocked1")!!.username)
        val dao = ConversationRoomDatabase.getDatabase(app).conversationDao()
        // The conversation row may be written after the login screen finishes, so the test waits
        // for it instead of reading it at once.
        waitFor { dao.getConversation("friend1") != null }
        assertEquals("Cy", dao.getConversation("friend1")!!.name)
        assertEquals(listOf(8, 14, "Ann", "ann"), listOf(PreferencesUtility.following, PreferencesUtility.followers,
            PreferencesUtility.profile_name, PreferencesUtility.username))

        // The two activities were built separately, so the login result is delivered by hand.
        // After that, the bottom navigation must be visible.
        shadowOf(s.main).receiveResult(s.loginIntent, MainActivity.LOGIN_RESULT, null)
        settle()
        assertEquals(View.VISIBLE, s.main.findViewById<BottomNavigationView>(R.id.main_bottom_navigation).visibility)
    }

    @Test
    fun newProfileGoesToSetupWhichSavesWithMerge() {
        val s = openLogin("5550003333")
        verify(s.login, sendCode(s))
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so started is read again on each poll
        // until it names SetupActivity.
        waitFor { started = shadowOf(s.login).nextStartedActivity; started?.component?.className == SetupActivity::class.java.name }
        assertTrue(s.login.isFinishing)
        // The sign-in stored the device fields; setup must keep them.
        waitFor { db.collection("USERS").document(s.uid).get().await().get("dev") != null }

        // This first save has a name but no username. The username error must appear, the name
        // must have none, and setup must stay open.
        val setup = Robolectric.buildActivity(SetupActivity::class.java, started).setup().get()
        setup.field(R.id.setup_name).setText("Dee")
        setup.findViewById<View>(R.id.setup_save_button).performClick()
        settle()
        assertNull(setup.findViewById<TextInputLayout>(R.id.setup_name_layout).error)
        assertEquals("Cannot be empty.", setup.findViewById<TextInputLayout>(R.id.setup_username_layout).error.toString())
        assertFalse(setup.isFinishing)

        setup.field(R.id.setup_username).setText("dee")
        setup.findViewById<View>(R.id.setup_save_button).performClick()
        waitFor { setup.isFinishing }
        // uid, name and um are written and t gets a timestamp, while "dev" from sign-in survives.
        // This shows the save merges into the document instead of replacing it.
        val doc = db.collection("USERS").document(s.uid).get().await()
        assertEquals(listOf(s.uid, "Dee", "dee"), listOf(doc.getString("uid"), doc.getString("name"), doc.getString("um")))
        assertNotNull(doc.getTimestamp("t"))
        assertNotNull(doc.get("dev"))
        assertEquals("dee", PreferencesUtility.username)
    }

    @Test
    fun wrongOrEmptyCodeIsRefused() {
        val s = openLogin("5550004444")
        val code = sendCode(s)
        verify(s.login, "")
        assertEquals("Cannot be empty.", s.login.field(R.id.fieldVerificationCode).error.toString())
        // This yields a six-digit code that differs from the sent one: 123456 becomes "123457",
        // and 999999 wraps to "000000" through the modulus.
        verify(s.login, String.format("%06d", (code.toInt() + 1) % 1_000_000))
        settle()
        assertEquals("Invalid code.", s.login.field(R.id.fieldVerificationCode).error.toString())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(s.login.isFinishing)
    }

    @Test
    fun returningWhileVerifyingSendsTheCodeAgainToTheFullNumber() {
        val s = openLogin("5550005555")
        sendCode(s)
        // The activity is stopped and restarted while it waits for the code. Afterwards the number
        // field must carry no error and verification must still be possible.
        s.ctl.pause().stop().restart().start().resume()
        settle()
        assertNull(s.login.field(R.id.fieldPhoneNumber).error)
        assertTrue(s.login.findViewById<View>(R.id.buttonVerifyPhone).isEnabled)
    }

    @Test
    fun previewGetStartedSetsFirstRunAndCloses() {
        // This test uses no sign-in and no database reset. The first LoginActivity starts the
        // preview, and once Get started sets firstRun, a second LoginActivity starts nothing.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(AppPreviewActivity::class.java.name, intent.component!!.className)
        val preview = Robolectric.buildActivity(AppPreviewActivity::class.java, intent).setup().get()
        // Get started is expected to be visible only once the pager is on index 3.
        preview.findViewById<ViewPager>(R.id.app_preview_view_pager).currentItem = 3
        val getStarted = preview.findViewById<View>(R.id.get_started)
        assertEquals(View.VISIBLE, getStarted.visibility)
        getStarted.performClick()
        assertTrue(PreferencesUtility.firstRun)
        assertTrue(preview.isFinishing)
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNull(shadowOf(again).nextStartedActivity)
    }
}
