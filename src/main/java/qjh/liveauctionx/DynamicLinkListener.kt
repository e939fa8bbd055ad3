/*
 * Handles a resolved dynamic link by taking the stream id from its query string and starting the
 * intent that Utility.openLiveStreamVideo hands back.
 */
package qjh.liveauctionx

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData

import qjh.liveauctionx.Utility.Utility

class DynamicLinkListener(private val activity: MainActivity) :
    OnSuccessListener<PendingDynamicLinkData?> {
    override fun onSuccess(data: PendingDynamicLinkData?) {

        // The stream id is the value of the link's single query parameter
        val list = data?.link.toString().split("?")
        // Null data turns into the text "null", which has no "?", so nothing opens; a link with a
        // second "?" is skipped too.
        if (list.size == 2) {
            val keyValue = list[1].split("=")
            if (keyValue.size > 1) {
                // For "...?id=abc" this is "abc"; any text after a second "=" is dropped.
                val streamId = keyValue[1]
                Utility.openLiveStreamVideo(activity.applicationContext, streamId) { _, intent, _ ->
                    intent?.let { activity.startActivity(it) }

                }
            }
        }
    }
}
