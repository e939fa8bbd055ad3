package qjh.liveauctionx.LiveStreaming

import android.content.DialogInterface

/**
 * OK on the kick dialog closes it and leaves the room the way the end button does for the
 * audience: the view count goes down by one and the call ends.
 */
internal class kick_dismiss_listener(private val activity: VideoActivity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
        activity.onEndCallClicked(activity.window.decorView)
    }
}
