/*
 * Shows the cached bio in an edit box and saves the trimmed text. The safe click listener makes a
 * burst of taps save only once.
 */
package qjh.liveauctionx.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

/**
 * Edits the profile bio. Saving writes "pbio" on the signed-in user's USERS document, stores it in
 * PreferencesUtility.profile_bio and only then reports GOT_CHANGED_PROFILE_BIO, so the listener
 * can read the new bio from the preferences.
 */
class BottomSheetBio(private val listener: OnOptionClicked) : BottomSheetDialogFragment() {

    companion object {
        const val GOT_CHANGED_PROFILE_BIO = 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_bio, container, false)
        // Must run before profile_bio is read just below.
        PreferencesUtility.init(requireContext())

        val bioEditText = view.findViewById<EditText>(R.id.bottom_sheet_bio_edit_text)
        bioEditText.setText(PreferencesUtility.profile_bio ?: "")

        view.findViewById<Button>(R.id.bottom_sheet_bio_save).setSafeOnClickListener {
            // The text is trimmed, so a bio of only spaces is saved as an empty string.
            val bio = bioEditText.text.toString().trim()
            FirebaseFirestore.getInstance().collection("USERS")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .set(mapOf("pbio" to bio), SetOptions.merge())
            PreferencesUtility.profile_bio = bio
            listener.onOptionClicked(GOT_CHANGED_PROFILE_BIO)
            dismiss()
        }
        return view
    }
}
