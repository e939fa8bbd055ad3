package qjh.liveauctionx

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object DeleteAllCompleteListener : OnCompleteListener<Void?> {
    /**
     * Runs whether the task succeeded or failed; the result is never checked.
     */
    override fun onComplete(it: Task<Void?>) {
        Log.w(
            "MainActivity",
            "Deleted all message"
        )
    }
}
