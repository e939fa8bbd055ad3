package qjh.liveauctionx

import android.app.Activity
import android.os.Looper
import androidx.room.RoomDatabase
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Chats.ChatsRoomDatabase
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import java.util.concurrent.TimeUnit

/** Runs the main looper and lets background work (coroutines, Room) finish until [done] holds. */
fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("condition not reached in $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** Runs the main looper for a while, so that posted and background work settles. */
fun settle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Awaits a task on the main looper and returns its result. */
fun <T> Task<T>.await(): T {
    waitFor { isComplete }
    exception?.let { throw it }
    return result
}

/** The last SMS code the sign-in stand-in wrote to the log. */
fun lastSmsCode(): String? = ShadowLog.getLogsForTag("FirebaseAuthStandIn").lastOrNull()?.msg?.substringAfterLast(": ")

/**
 * The app's Room databases are process-wide singletons that outlive the fresh Application each
 * test gets: drop them so that each test opens its own files.
 */
fun dropDatabases() = listOf(ConversationRoomDatabase::class.java, ChatsRoomDatabase::class.java, BlockRoomDatabase::class.java).forEach { c ->
    val f = c.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (f.get(null) as? RoomDatabase)?.close()
    f.set(null, null)
}

/** Signs in with the phone sign-in stand-in as the app does (fresh databases first), and returns the uid. */
fun signIn(phone: String = "+15550001111"): String {
    dropDatabases()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    var verificationId: String? = null
    PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, activity,
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            override fun onVerificationFailed(e: FirebaseException) = throw e
            override fun onCodeSent(verificationId0: String, token: PhoneAuthProvider.ForceResendingToken) {
                verificationId = verificationId0
            }
        })
    waitFor { verificationId != null }
    FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId!!, lastSmsCode()!!)).await()
    return FirebaseAuth.getInstance().currentUser!!.uid
}
