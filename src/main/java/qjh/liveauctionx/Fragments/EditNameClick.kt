/*
 * Click handler that opens EditNameActivity from the settings fragment, posting the start to the
 * host activity's UI thread.
 */
package qjh.liveauctionx.Fragments

import android.content.Intent
import android.view.View
import qjh.liveauctionx.Settings.EditNameActivity

internal class EditNameClick(private val fragment: SettingsFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        val settingsIntent = Intent(fragment.myContext, EditNameActivity::class.java)
        // If the fragment has no activity, the click does nothing.
        fragment.activity?.runOnUiThread {
            fragment.startActivity(settingsIntent)
        }
    }
}
