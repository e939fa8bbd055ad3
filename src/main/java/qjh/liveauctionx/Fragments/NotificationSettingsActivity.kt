/*
 * Shows two stored notification flags as switches and writes each toggle back to
 * PreferencesUtility, after setting up the store and the action bar.
 */
package qjh.liveauctionx.Fragments

import android.os.Bundle
import android.widget.CompoundButton
import qjh.liveauctionx.MyAppCompatActivity
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * Two switches: the message sound (PreferencesUtility.is_sound_on) and the in-app message banner
 * (PreferencesUtility.is_banner_on). Each change is stored at once.
 */
class NotificationSettingsActivity : MyAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        // Called before any flag below is read or written.
        PreferencesUtility.init(applicationContext)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.notification_settings_title)

        val sound = findViewById<CompoundButton>(R.id.notification_sound_switch)
        // This is set before the listener is attached, so showing the stored value does not write
        // it back.
        sound.isChecked = PreferencesUtility.is_sound_on
        sound.setOnCheckedChangeListener { _, isChecked ->
            PreferencesUtility.is_sound_on = isChecked
        }

        val banner = findViewById<CompoundButton>(R.id.notification_banner_switch)
        banner.isChecked = PreferencesUtility.is_banner_on
        banner.setOnCheckedChangeListener { _, isChecked ->
            PreferencesUtility.is_banner_on = isChecked
        }
    }
}
