// Replacement for Cloud Storage for Firebase's StorageReference: one path of the local file store
// (see FirebaseStorage) with its upload, download URL and delete.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.io.File

class StorageReference internal constructor(private val path: String) {

    private val file: File
        get() = File(FirebaseStorage.rootFolder(), path)

    fun child(pathString: String): StorageReference =
        StorageReference((path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): UploadTask = UploadTask(file, bytes)

    val downloadUrl: Task<Uri>
        get() = file.let {
            if (it.isFile) Tasks.forResult(Uri.fromFile(it)) else Tasks.forException(notFound())
        }

    fun delete(): Task<Void> = file.let {
        if (it.isFile && it.delete()) Tasks.forResult(null) else Tasks.forException(notFound())
    }

    private fun notFound() = FirebaseException("Object does not exist at location: $path")

    override fun toString(): String = "StorageReference($path)"
}
