// Replacement for Cloud Storage for Firebase: files kept under the app's files folder
// (files/firebase-storage/<path>); a download URL is the file:// URI of the stored file. Nothing
// is fetched from or sent to a server.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import java.io.File

class FirebaseStorage private constructor() {

    val reference: StorageReference
        get() = StorageReference("")

    /** A reference from a download URL that this storage gave out (a file:// URI under its folder). */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val uri = Uri.parse(fullUrl)
        val root = rootFolder().canonicalPath + File.separator
        val file = uri.path?.let { File(it).canonicalPath }
        require(uri.scheme == "file" && file != null && file.startsWith(root)) {
            "The storage Uri could not be parsed."
        }
        return StorageReference(file.substring(root.length).replace(File.separatorChar, '/'))
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance

        internal fun rootFolder(): File {
            val context = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
            return File(context.filesDir, "firebase-storage")
        }
    }
}
