package qjh.liveauctionx

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object DeleteAllCompleteListener : OnCompleteListener<Void?> {
    /**
     * Runs whether the task succeeded or failed; a failure is logged with its exception.
     */
    override fun onComplete(it: Task<Void?>) {
        if (!it.isSuccessful) {
            Log.w("MainActivity", "Delete all message failed", it.exception)
            return
        }
        Log.w(
            "MainActivity",
            "Deleted all message"
        )
    }
}
