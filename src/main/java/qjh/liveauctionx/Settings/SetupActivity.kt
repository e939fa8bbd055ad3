package qjh.liveauctionx.Settings

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * First profile of a new user, opened by LoginActivity when USERS/{uid} does not exist yet.
 * LoginActivity has already finished with its result, so closing this screen shows MainActivity.
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var nameLayout: TextInputLayout
    private lateinit var usernameLayout: TextInputLayout
    private lateinit var saveButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        PreferencesUtility.init(this)

        nameLayout = findViewById(R.id.setup_name_layout)
        usernameLayout = findViewById(R.id.setup_username_layout)
        saveButton = findViewById(R.id.setup_save_button)

        // Keeps what was already stored, e.g. when the profile write failed before.
        PreferencesUtility.profile_name?.let { findViewById<EditText>(R.id.setup_name).setText(it) }
        PreferencesUtility.username?.let { findViewById<EditText>(R.id.setup_username).setText(it) }

        saveButton.setOnClickListener { save() }
    }

    private fun save() {
        val name = findViewById<EditText>(R.id.setup_name).text.toString().trim()
        val username = findViewById<EditText>(R.id.setup_username).text.toString().trim()

        nameLayout.error = if (name.isEmpty()) getString(R.string.setup_empty) else null
        usernameLayout.error = if (username.isEmpty()) getString(R.string.setup_empty) else null
        if (name.isEmpty() || username.isEmpty()) return

        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid == null) {
            finish()
            return
        }

        saveButton.isEnabled = false
        FirebaseFirestore.getInstance().collection("USERS").document(uid)
            .set(
                mapOf(
                    "uid" to uid,
                    "name" to name,
                    "um" to username,
                    "t" to FieldValue.serverTimestamp()
                ), SetOptions.merge()
            )
            .addOnSuccessListener {
                PreferencesUtility.profile_name = name
                PreferencesUtility.username = username
                finish()
            }
            .addOnFailureListener {
                saveButton.isEnabled = true
                Toast.makeText(applicationContext, "Please try again", Toast.LENGTH_LONG).show()
            }
    }
}
