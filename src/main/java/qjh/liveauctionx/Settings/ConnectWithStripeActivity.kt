package qjh.liveauctionx.Settings

import android.os.Bundle
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import qjh.liveauctionx.MyAppCompatActivity
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * Shows the Stripe connect id ("csai" on the user's USERS document) that lets the user receive
 * gifts. The account itself is connected on the billing side, which writes "csai"; this screen
 * reads it back, keeps it in PreferencesUtility.stripe_connect_id and shows the state.
 */
class ConnectWithStripeActivity : MyAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_stripe)
        PreferencesUtility.init(applicationContext)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.connect_stripe_title)

        showConnectId(PreferencesUtility.stripe_connect_id)

        FirebaseFirestore.getInstance().collection("USERS")
            .document(FirebaseAuth.getInstance().currentUser!!.uid)
            .get()
            .addOnSuccessListener {
                val connectId = it.getString("csai")
                PreferencesUtility.stripe_connect_id = connectId
                showConnectId(connectId)
            }
    }

    private fun showConnectId(connectId: String?) {
        findViewById<TextView>(R.id.connect_stripe_status).text = if (connectId == null) {
            getString(R.string.connect_stripe_not_connected)
        } else {
            getString(R.string.connect_stripe_connected, connectId)
        }
    }
}
