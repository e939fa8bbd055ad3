package qjh.liveauctionx.Fragments

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import java.io.ByteArrayOutputStream
import qjh.liveauctionx.Keys.StorageKeys
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * Uploads a picked profile photo as JPEG to Storage, writes its download URL as "u" on the
 * signed-in user's USERS document, keeps it in PreferencesUtility.image_url and redraws the
 * fragment's avatar. The fragment's progress bar shows while the upload runs.
 */
class UserImageUpload(private val bitmap: Bitmap, private val fragment: SettingsFragment) {

    fun execute() {
        fragment.uploading_progress_bar.visibility = View.VISIBLE

        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val data = baos.toByteArray()

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The timestamp gives every upload its own file, so a new photo never reuses the URL of
        // the one it replaces.
        val storageRef = FirebaseStorage.getInstance().reference
            .child("${StorageKeys.PROFILE_IMAGE}/$uid/${System.currentTimeMillis()}.JPG")

        storageRef.putBytes(data)
            .continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
                if (!task.isSuccessful) {
                    task.exception?.let {
                        throw it
                    }
                }
                return@Continuation storageRef.downloadUrl
            }).addOnCompleteListener { task ->
                fragment.uploading_progress_bar.visibility = View.GONE
                if (task.isSuccessful) {
                    val url = task.result.toString()
                    FirebaseFirestore.getInstance().collection("USERS").document(uid)
                        .set(mapOf("u" to url), SetOptions.merge())
                    PreferencesUtility.image_url = url
                    // The avatar is redrawn only while the fragment is still attached.
                    if (fragment.isAdded) {
                        fragment.setProfileImage()
                    }
                } else {
                    Toast.makeText(fragment.myContext, "Upload failed", Toast.LENGTH_LONG).show()
                }
            }
    }
}
