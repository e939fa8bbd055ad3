package qjh.liveauctionx.Settings

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.MyAppCompatActivity
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * Edits the profile bio shown to the audience. Save writes "pbio" on the signed-in user's USERS
 * document and, once the write succeeds, stores it in PreferencesUtility.profile_bio and closes.
 * A failed write keeps the screen open with the text for another try.
 */
class BioActivity : MyAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bio)

        PreferencesUtility.init(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.bio_activity_title)

        val bioEditText = findViewById<EditText>(R.id.bio_activity_edit_text)
        bioEditText.setText(PreferencesUtility.profile_bio ?: "")

        val saveButton = findViewById<Button>(R.id.bio_activity_save_button)
        saveButton.setSafeOnClickListener {
            val bio = bioEditText.text.toString().trim()
            saveButton.isEnabled = false
            FirebaseFirestore.getInstance().collection("USERS")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .set(mapOf("pbio" to bio), SetOptions.merge())
                .addOnSuccessListener {
                    PreferencesUtility.profile_bio = bio
                    Toast.makeText(applicationContext, "Saved", Toast.LENGTH_SHORT).show()
                    finish()
                }
                .addOnFailureListener {
                    saveButton.isEnabled = true
                    Toast.makeText(applicationContext, "Try again", Toast.LENGTH_LONG).show()
                }
        }
    }
}
