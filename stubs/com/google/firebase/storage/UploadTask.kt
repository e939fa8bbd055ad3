// Replacement for Cloud Storage for Firebase's UploadTask: a Task of the upload of bytes to the
// local file store. The file is written by a post to the main looper, so cancel() before that
// leaves nothing stored and the task cancelled.
package com.google.firebase.storage

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Unlike Firebase's UploadTask, which uploads on a background thread and reports progress, this
 * stub writes the whole file in one step on the main thread and has no pause, resume or progress
 * listeners.
 */
class UploadTask internal constructor(file: File, bytes: ByteArray) : Task<UploadTask.TaskSnapshot>() {

    /** A finished upload. */
    class TaskSnapshot internal constructor()

    private val cancellation = CancellationTokenSource()
    private val source = TaskCompletionSource<TaskSnapshot>(cancellation.token)
    private val task = source.task

    init {
        Handler(Looper.getMainLooper()).post {
            if (!task.isComplete) {
                try {
                    file.parentFile?.mkdirs()
                    file.writeBytes(bytes)
                    // This snapshot holds no metadata or byte counts, unlike Firebase's
                    // TaskSnapshot.
                    source.trySetResult(TaskSnapshot())
                } catch (e: IOException) {
                    source.trySetException(e)
                }
            }
        }
    }

    /** Stops an upload that has not finished; returns false when it already had. */
    fun cancel(): Boolean {
        if (task.isComplete) return false
        cancellation.cancel()
        return true
    }

    override fun isComplete(): Boolean = task.isComplete

    override fun isSuccessful(): Boolean = task.isSuccessful

    override fun isCanceled(): Boolean = task.isCanceled

    override fun getResult(): TaskSnapshot = task.result

    override fun <X : Throwable?> getResult(exceptionType: Class<X>): TaskSnapshot = task.getResult(exceptionType)

    override fun getException(): Exception? = task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { task.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { task.addOnSuccessListener(executor, listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>): UploadTask =
        apply { task.addOnSuccessListener(activity, listener) }

    override fun addOnFailureListener(listener: OnFailureListener): UploadTask =
        apply { task.addOnFailureListener(listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener): UploadTask =
        apply { task.addOnFailureListener(executor, listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener): UploadTask =
        apply { task.addOnFailureListener(activity, listener) }

    override fun <R> continueWithTask(continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> =
        task.continueWithTask(continuation)
}
