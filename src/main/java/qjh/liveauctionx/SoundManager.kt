package qjh.liveauctionx

import android.content.Context
import android.media.MediaPlayer
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * Plays a short raw sound once, unless message sounds are switched off in the notification
 * settings (PreferencesUtility.is_sound_on).
 */
class SoundManager(private val context: Context) {

    fun playSound(rawId: Int) {
        PreferencesUtility.init(context)
        if (!PreferencesUtility.is_sound_on) return

        // create returns null when the sound cannot be prepared; nothing is played then.
        val player = MediaPlayer.create(context, rawId) ?: return
        player.setOnCompletionListener { it.release() }
        player.start()
    }
}
