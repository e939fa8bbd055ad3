/*
 * Click handler that starts a live stream for the signed-in user once the fragment's permission
 * check passes. It asks Utility.openLiveStreamVideo for an intent and falls back to
 * CustomActivityLive when none comes back. The fragment's isPressed flag makes repeat taps show a
 * toast while the request is pending.
 */
package qjh.liveauctionx.Fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import qjh.liveauctionx.Enums.EnumsLivestream
import qjh.liveauctionx.LiveStreaming.CustomActivityLive
import qjh.liveauctionx.Utility.Utility

internal class LiveStreamClick(private val fragment: SettingsFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        // If checkSelfPermissions returns false, the tap is ignored.
        if (fragment.checkSelfPermissions()) {
            if (fragment.isPressed) {
                Toast.makeText(fragment.myContext, "Loading...", Toast.LENGTH_LONG).show()
            } else {
                // Set before the asynchronous call and cleared only inside its callback, so any
                // tap in between just shows the loading toast.
                fragment.isPressed = true
                Utility.openLiveStreamVideo(
                    fragment.myContext,
                    FirebaseAuth.getInstance().currentUser!!.uid,
                    false
                ) { _, streamIntent, _ ->
                    if (streamIntent != null) {
                        fragment.startActivity(streamIntent)
                    } else {
                        // The fallback needs a camera; without one a toast is shown and no
                        // activity starts.
                        if (fragment.myContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            val intent = Intent(fragment.myContext, CustomActivityLive::class.java)
                            intent.putExtra("VIDEO_TYPE", EnumsLivestream.CUSTOM.type)
                            fragment.startActivity(intent)
                        } else {
                            Toast.makeText(
                                fragment.myContext.applicationContext,
                                "Camera required",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    fragment.isPressed = false
                }
            }
        }
    }
}
