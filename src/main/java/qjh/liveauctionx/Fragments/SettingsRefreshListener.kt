/*
 * Pull-to-refresh handler for the settings screen that recounts followers and following from
 * Firestore. Each of the two queries sums the num field over a subcollection of the current user's
 * document, posts the total to its label and caches it in PreferencesUtility. The refresh header
 * is stopped after a fixed two seconds, whether or not the queries have finished.
 */
package qjh.liveauctionx.Fragments

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.todou.nestrefresh.RefreshHeaderView
import com.todou.nestrefresh.base.OnRefreshListener
import qjh.liveauctionx.Utility.PreferencesUtility

internal class SettingsRefreshListener(private val fragment: SettingsFragment, private val viewRefreshHeader: RefreshHeaderView) : OnRefreshListener {
    override fun onRefresh() {
        // Followers
        FirebaseFirestore.getInstance().collection("USERS")
            .document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection("NUMFWER")
            .get()
            .addOnSuccessListener { s: QuerySnapshot ->
                var total = 0
                // A missing num counts as zero; for example, documents holding 3, nothing and 5
                // give a total of 8.
                for (d in s.documents) {
                    val num = d.getLong("num")
                    total += if (num != null) num.toInt() else 0
                }

                // post runs the label update on the view's UI thread.
                fragment.follower_number.post { fragment.follower_number.text = total.toString() }

                PreferencesUtility.followers = total
            }

        //  Following
        FirebaseFirestore.getInstance().collection("USERS")
            .document(FirebaseAuth.getInstance().currentUser!!.uid)
            .collection("NUMFING")
            .get()
            .addOnSuccessListener { s: QuerySnapshot ->
                var total = 0
                for (d in s.documents) {
                    val num = d.getLong("num")
                    total += num?.toInt() ?: 0
                }
                fragment.following_number.post { fragment.following_number.text = total.toString() }

                PreferencesUtility.following = total
            }
        // Failed queries have no listener, so the previous counts stay shown.
        viewRefreshHeader.postDelayed({ viewRefreshHeader.stopRefresh() }, 2000)
    }
}
