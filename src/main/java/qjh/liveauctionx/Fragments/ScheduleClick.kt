/*
 * Click handler that hides the schedule payment notification label, resets the main navigation
 * with null arguments, then opens ScheduleActivity.
 */
package qjh.liveauctionx.Fragments

import android.content.Intent
import android.view.View
import qjh.liveauctionx.MainActivity
import qjh.liveauctionx.Schedule.ScheduleActivity

internal class ScheduleClick(private val fragment: SettingsFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        fragment.schedule_payment_notification_label.visibility = View.INVISIBLE

        // Uses the fragment's listener when one is set, otherwise falls back to the static
        // MainActivity.updateNav with the same null arguments.
        if (fragment.listener != null) {
            fragment.listener!!.updateMainNav(null, null)
        } else {
            MainActivity.updateNav(null, null)
        }
        val settingsIntent = Intent(fragment.myContext, ScheduleActivity::class.java)
        fragment.activity?.runOnUiThread {
            fragment.startActivity(settingsIntent)
        }
    }
}
