/*
 * Robolectric tests of the card payment in CheckoutActivity and of ScheduleActivity's list of paid
 * sessions. Checkout is reached through MainActivity: either from a SCHEDULE document that is
 * awaiting payment, or by running CheckoutRunnable after the checkout fields in PreferencesUtility
 * are set. `checkout` then builds the started activity from its intent and returns the controller
 * so that a test can end the activity's lifecycle. The payment result comes from the flag
 * Stripe.answerPaidForTests, and the tests check the SCHEDULE document's "ty" and the stored
 * client secret after the activity is destroyed.
 */
package qjh.liveauctionx

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.stripe.android.Stripe
import com.stripe.android.view.CardInputWidget
import com.todou.nestrefresh.LoadMoreFooterView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import qjh.liveauctionx.Enums.EnumsBooking
import qjh.liveauctionx.Enums.EnumsLivestreamPayment
import qjh.liveauctionx.Schedule.CheckoutActivity
import qjh.liveauctionx.Schedule.ScheduleActivity
import qjh.liveauctionx.Utility.PreferencesUtility

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val db get() = FirebaseFirestore.getInstance()

    @After
    fun unpaid() {
        // Restores the unpaid answer after every test, so a paid result does not carry into the
        // next one.
        Stripe.answerPaidForTests = false
    }

    /**
     * Waits until the next recorded start is CheckoutActivity, then builds and sets it up from
     * that intent.
     */
    private fun checkout(from: Activity) = Robolectric.buildActivity(CheckoutActivity::class.java, shadowOf(from).run {
        waitFor { peekNextStartedActivity()?.component?.className == CheckoutActivity::class.java.name }; nextStartedActivity }).setup()

    private fun pay(a: CheckoutActivity, card: String = "4242424242424242") {
        // Fills the widget with an expiry of 12/2040 and CVC "123". A shorter card number produces
        // an incomplete card.
        a.findViewById<CardInputWidget>(R.id.cardInputWidget).apply { setCardNumber(card); setExpiryDate(12, 2040); setCvcCode("123") }
        a.findViewById<Button>(R.id.payButton).performClick()
        settle()
    }

    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.title() = findViewById<TextView>(R.id.alertTitle)!!.text.toString()
    private fun ok() = alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { settle() }
    /**
     * Visibility of the processing overlay, as a View constant.
     */
    private fun processing(a: Activity) = a.findViewById<View>(R.id.processing_layout).visibility

    /**
     * The booking's "ty" as an Int, or null when the field is missing.
     */
    private fun ty(id: String) = db.collection("SCHEDULE").document(id).get().await().getLong("ty")?.toInt()

    @Test
    fun unpaidCheckoutFromMainActivityStaysAndResetsBooking() {
        val me = signIn()
        // "pr" is 2500 and the screen shows "Amount: $25", a division by 100.
        db.collection("SCHEDULE").document("s1").set(mapOf("uid" to "seller", "ouid" to me, "name" to "Sam",
            "ty" to EnumsBooking.awaiting_payment.type, "client_secret" to "pi_1_secret_x", "pr" to 2500L)).await()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val controller = checkout(main)
        val a = controller.get()
        assertEquals("Amount: $25", a.findViewById<TextView>(R.id.credit).text.toString())

        // An incomplete card confirms nothing and leaves the form usable.
        pay(a, card = "4242")
        // The incomplete card shows no dialog, hides the overlay and leaves isClick false.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.GONE, processing(a))
        assertFalse(a.isClick)

        pay(a)
        // With the flag false, a complete card ends in "Payment failed". Dismissing the dialog
        // leaves the screen open, with the client secret still saved.
        assertEquals("Payment failed", alert().title())
        assertEquals(View.GONE, processing(a))
        ok()
        assertFalse(a.isFinishing)
        assertEquals("pi_1_secret_x", PreferencesUtility.checkout_client_secret)

        // Running the lifecycle to destroy resets the booking to accepted and clears the saved
        // secret.
        controller.pause().stop().destroy()
        settle()
        assertEquals(EnumsBooking.accepted.type, ty("s1"))
        assertNull(PreferencesUtility.checkout_client_secret)
    }

    @Test
    fun paidCheckoutThroughRunnableSucceedsAndCloses() {
        val me = signIn()
        // This booking has no client secret. The secret, name and price come from preferences
        // instead.
        db.collection("SCHEDULE").document("s2").set(mapOf("uid" to "seller", "ouid" to me, "ty" to EnumsBooking.awaiting_payment.type)).await()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PreferencesUtility.checkout_client_secret = "pi_2_secret_y"
        PreferencesUtility.checkout_name = "Sam"
        PreferencesUtility.checkout_price = 40
        // Runs the runnable directly on the test thread, with the booking id and MainActivity.
        CheckoutRunnable("s2", main).run()
        val controller = checkout(main)
        val a = controller.get()
        // The price 40 in preferences is shown as "$40", with no division.
        assertEquals("Amount: $40", a.findViewById<TextView>(R.id.credit).text.toString())
        Stripe.answerPaidForTests = true
        pay(a)
        assertEquals("Payment succeeded", alert().title())
        ok()
        // Dismissing the success dialog finishes the screen.
        assertTrue(a.isFinishing)
        controller.pause().stop().destroy()
        settle()
        // After a successful payment the destroy leaves "ty" at awaiting_payment, while the secret
        // is still cleared.
        assertEquals(EnumsBooking.awaiting_payment.type, ty("s2"))
        assertNull(PreferencesUtility.checkout_client_secret)
    }

    /**
     * Seeds one HANG session. The default ty is PAID and pr is 1500, and the names "N"+id and
     * "O"+id belong to uid and ouid.
     */
    private fun hang(id: String, uid: String, ouid: String, secondsAgo: Long, ty: EnumsLivestreamPayment = EnumsLivestreamPayment.PAID) =
        db.collection("HANG").document(id).set(mapOf("uid" to uid, "ouid" to ouid, "ty" to ty.type, "item" to "Session $id", "pr" to 1500,
            "name" to "N$id", "oname" to "O$id", "t" to Timestamp(Timestamp.now().seconds - secondsAgo, 0))).await()

    @Test
    fun scheduleListsPaidSessionsOfBothSidesAndLoadsMore() {
        val me = signIn()
        // p1 to p6 have me as uid, and b1 to b6 have me as ouid, 5 s older than the p session with
        // the same number.
        for (i in 1..6) { hang("p$i", me, "buyer", i * 10L); hang("b$i", "seller", me, i * 10L + 5) }
        // An unpaid session of mine and a session between two other users. Neither one may be
        // listed.
        hang("unpaid", me, "buyer", 3, EnumsLivestreamPayment.CLIENT_SECRET_CREATED)
        hang("others", "x", "y", 3)
        val a = Robolectric.buildActivity(ScheduleActivity::class.java).setup().get()
        // Waits until loading has ended and at least ten rows are present.
        waitFor { a.findViewById<ProgressBar>(R.id.explore_progress_bar).visibility == View.GONE && a.adapter.dataSet.size >= 10 }
        settle()
        val ids = { a.adapter.dataSet.map { it.doc_id } }
        val page = (1..5).map { "p$it" } + (1..5).map { "b$it" }
        // The first page holds five sessions from each side, p1 to p5 and then b1 to b5.
        assertEquals(page, ids())
        // Each row names the other side.
        assertEquals(listOf("Op1", "Nb1"), listOf(a.adapter.dataSet[0].name, a.adapter.dataSet[5].name))
        // pr 1500 is shown as "$15" beneath the item name.
        assertEquals("Session p1\nAmount: $15", a.adapter.dataSet[0].info)

        // What the footer runs when the list is pulled past its end.
        LoadMoreFooterView::class.java.getDeclaredMethod("startLoadMore").apply { isAccessible = true }.invoke(a.findViewById(R.id.rent_view_footer))
        // Loading more appends p6 and b6 after the first page.
        waitFor { a.adapter.dataSet.size >= 12 }
        settle()
        assertEquals(page + listOf("p6", "b6"), ids())
    }
}
