package qjh.liveauctionx

import android.util.Log

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object DeleteAllCompleteListener : OnCompleteListener<Void?> {
    /**
     * Runs whether the task succeeded or failed; a failure is logged with its exception.
     */
    override fun onComplete(task: Task<Void?>) {
        if (!task.isSuccessful) {
            Log.w("MainActivity", "Delete all message failed", task.exception)
            return
        }
        Log.w(
            "MainActivity",
            "Deleted all message"
        )
    }
}
