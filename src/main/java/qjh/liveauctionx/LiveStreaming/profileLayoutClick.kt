package qjh.liveauctionx.LiveStreaming

import android.view.View

import com.google.firebase.auth.FirebaseAuth

import java.lang.ref.WeakReference

import qjh.liveauctionx.Utility.Utility

/**
 * Opens the host's profile sheet from the host's name tag. It shares isLoadingProfile with
 * onClickProfile, so a tap while a sheet is loading is ignored. The host looking at their own tag
 * gets their own profile without the host options.
 */
internal class profileLayoutClick(private val activity: VideoActivity) : (View) -> Unit {
    override fun invoke(view: View) {
        val hostUid = VideoActivity.broadcasterFirebaseUid ?: return
        if (activity.isLoadingProfile.get() ?: true) {
            return
        }
        activity.isLoadingProfile = WeakReference(true)
        val isMine = hostUid == FirebaseAuth.getInstance().currentUser!!.uid
        Utility.openBottomSheetProfile(hostUid, false, true, isMine, isMine, WeakReference(activity.supportFragmentManager)) {
            activity.isLoadingProfile = WeakReference(false)
        }
    }
}
