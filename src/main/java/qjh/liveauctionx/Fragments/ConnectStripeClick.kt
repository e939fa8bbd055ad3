/*
 * Click handler for the settings screen that opens ConnectWithStripeActivity, starting it through
 * the host activity's UI thread.
 */
package qjh.liveauctionx.Fragments

import android.content.Intent
import android.view.View
import qjh.liveauctionx.Settings.ConnectWithStripeActivity

internal class ConnectStripeClick(private val fragment: SettingsFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        val settingsIntent = Intent(fragment.myContext, ConnectWithStripeActivity::class.java)
        // If the fragment has no activity, the click does nothing.
        fragment.activity?.runOnUiThread {
            fragment.startActivity(settingsIntent)
        }
    }
}
