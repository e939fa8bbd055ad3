/*
 * When run, opens CheckoutActivity with the checkout secret, name and price from
 * PreferencesUtility plus the given document id.
 */
package qjh.liveauctionx

import android.content.Intent

import qjh.liveauctionx.Schedule.CheckoutActivity
import qjh.liveauctionx.Utility.PreferencesUtility

class CheckoutRunnable(private val documentId: String, private val activity: MainActivity) :
    Runnable {
    override fun run() {

        val i = Intent(activity.applicationContext, CheckoutActivity::class.java)
        // Preference values are read when run() executes, not when the runnable is built.
        i.putExtra("CLIENT_SECRET", PreferencesUtility.checkout_client_secret)
        i.putExtra("NAME", PreferencesUtility.checkout_name)
        i.putExtra("DOCUMENT_ID", documentId)
        i.putExtra("PRICE", PreferencesUtility.checkout_price)
        activity.startActivity(i)
    }
}
