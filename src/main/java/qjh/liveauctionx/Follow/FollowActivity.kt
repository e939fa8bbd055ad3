package qjh.liveauctionx.Follow

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.lang.ref.WeakReference
import qjh.liveauctionx.BottomSheet.BottomSheetProfile
import qjh.liveauctionx.Enums.EnumsFollow
import qjh.liveauctionx.Explore.FollowModel
import qjh.liveauctionx.MyAppCompatActivity
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

/**
 * Lists the followers (USERS/{uid}/FWER) or the followed users (USERS/{uid}/FING) of the user in
 * ROOM_UID, newest first. A tap opens that user's profile sheet.
 */
class FollowActivity : MyAppCompatActivity(), BottomSheetProfile.BottomSheetListener {

    companion object {
        const val ROOM_UID = "ROOM_UID"
        const val FOLLOW_TYPE = "FOLLOW_TYPE"
    }

    private val adapter = FollowAdapter { openProfile(it) }
    private var isLoadingProfile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow)
        PreferencesUtility.init(applicationContext)

        val uid = intent.getStringExtra(ROOM_UID) ?: FirebaseAuth.getInstance().currentUser!!.uid
        val isFollowers =
            intent.getIntExtra(FOLLOW_TYPE, EnumsFollow.FOLLOWERS.type) == EnumsFollow.FOLLOWERS.type

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = if (isFollowers) "Followers" else "Following"

        val recyclerView = findViewById<RecyclerView>(R.id.follow_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        FirebaseFirestore.getInstance().collection("USERS").document(uid)
            .collection(if (isFollowers) "FWER" else "FING")
            .orderBy("t", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener {
                for (doc in it.documents) {
                    // Each record holds the other user's uid and the time of the follow.
                    val followUid = doc.getString("uid") ?: continue
                    val time: Timestamp = doc.getTimestamp("t") ?: continue
                    adapter.dataSet.add(FollowModel(followUid, null, time, null, null))
                }
                adapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.empty_follow_text).visibility =
                    if (adapter.dataSet.isEmpty()) View.VISIBLE else View.GONE
            }
    }

    private fun openProfile(model: FollowModel) {
        // One sheet at a time: taps are ignored until the profile has been fetched.
        if (isLoadingProfile) return
        isLoadingProfile = true
        Utility.openBottomSheetProfile(
            model.uid,
            showTop = true,
            isMine = model.uid == FirebaseAuth.getInstance().currentUser!!.uid,
            supportFragmentManager = WeakReference(supportFragmentManager)
        ) { isLoadingProfile = false }
    }

    /**
     * The sheet shown from this list offers send message and report; its block and follow
     * actions are carried out by the sheet itself.
     */
    override fun onOptionClick(index: Int, uid: String) {
        if (index == BottomSheetProfile.SEND_MESSAGE) {
            Utility.loadChatRoom(this, uid)
        } else if (index == BottomSheetProfile.REPORT) {
            Utility.openReportDialog(uid, this)
        }
    }
}
