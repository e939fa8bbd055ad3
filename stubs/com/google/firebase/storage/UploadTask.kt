// Replacement for Cloud Storage for Firebase's UploadTask: a Task of the upload of bytes to the
// local file store. The file is written by a post to the main looper, so cancel() before that
// leaves nothing stored and the task cancelled.
package com.google.firebase.storage

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class UploadTask internal constructor(file: File, bytes: ByteArray) : Task<UploadTask.TaskSnapshot>() {

    /** The state of a finished upload. */
    class TaskSnapshot internal constructor(val bytesTransferred: Long)

    private val cancellation = CancellationTokenSource()
    private val source = TaskCompletionSource<TaskSnapshot>(cancellation.token)
    private val task = source.task

    init {
        Handler(Looper.getMainLooper()).post {
            if (!task.isComplete) {
                try {
                    file.parentFile?.mkdirs()
                    file.writeBytes(bytes)
                    source.trySetResult(TaskSnapshot(bytes.size.toLong()))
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

    override fun addOnCompleteListener(listener: OnCompleteListener<TaskSnapshot>): UploadTask =
        apply { task.addOnCompleteListener(listener) }

    override fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<TaskSnapshot>): UploadTask =
        apply { task.addOnCompleteListener(executor, listener) }

    override fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<TaskSnapshot>): UploadTask =
        apply { task.addOnCompleteListener(activity, listener) }

    override fun addOnCanceledListener(listener: OnCanceledListener): UploadTask =
        apply { task.addOnCanceledListener(listener) }

    override fun addOnCanceledListener(executor: Executor, listener: OnCanceledListener): UploadTask =
        apply { task.addOnCanceledListener(executor, listener) }

    override fun addOnCanceledListener(activity: Activity, listener: OnCanceledListener): UploadTask =
        apply { task.addOnCanceledListener(activity, listener) }

    override fun <R> continueWith(continuation: Continuation<TaskSnapshot, R>): Task<R> =
        task.continueWith(continuation)

    override fun <R> continueWith(executor: Executor, continuation: Continuation<TaskSnapshot, R>): Task<R> =
        task.continueWith(executor, continuation)

    override fun <R> continueWithTask(continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> =
        task.continueWithTask(continuation)

    override fun <R> continueWithTask(executor: Executor, continuation: Continuation<TaskSnapshot, Task<R>>): Task<R> =
        task.continueWithTask(executor, continuation)

    override fun <R> onSuccessTask(continuation: SuccessContinuation<TaskSnapshot, R>): Task<R> =
        task.onSuccessTask(continuation)

    override fun <R> onSuccessTask(executor: Executor, continuation: SuccessContinuation<TaskSnapshot, R>): Task<R> =
        task.onSuccessTask(executor, continuation)
}
