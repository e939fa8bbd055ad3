package qjh.liveauctionx.Settings

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.MyAppCompatActivity
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * Edits the profile name: "name" on the signed-in user's USERS document and
 * PreferencesUtility.profile_name, which the settings page shows again on resume.
 */
class EditNameActivity : MyAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_name)
        PreferencesUtility.init(applicationContext)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.edit_name_title)

        val nameEditText = findViewById<EditText>(R.id.edit_name_edit_text)
        nameEditText.setText(PreferencesUtility.profile_name ?: "")

        findViewById<Button>(R.id.edit_name_save_button).setSafeOnClickListener {
            val name = nameEditText.text.toString().trim()
            // An empty name is refused, since the avatar fallback shows its first letter.
            if (name.isEmpty()) {
                nameEditText.error = "Cannot be empty."
                return@setSafeOnClickListener
            }
            FirebaseFirestore.getInstance().collection("USERS")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .set(mapOf("name" to name), SetOptions.merge())
            PreferencesUtility.profile_name = name
            finish()
        }
    }
}
