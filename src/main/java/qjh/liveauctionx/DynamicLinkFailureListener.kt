/*
 * Logs a failed dynamic-link lookup as a warning with its exception, under the MainActivity tag.
 */
package qjh.liveauctionx

import android.util.Log

import com.google.android.gms.tasks.OnFailureListener

object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w(
            "MainActivity",
            "getDynamicLink:onFailure",
            e
        )
    }
}
