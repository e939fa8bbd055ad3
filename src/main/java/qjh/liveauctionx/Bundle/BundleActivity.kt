/*
 * Shows bundles from the Firestore "BUNDLES" collection in a two-column grid: either every bundle,
 * or only the signed-in user's when started with the IS_MINE extra. Paging uses a time cursor.
 * getPost asks for up to ten documents whose "t" is below last_time_stamp, newest first. After
 * each success it moves the cursor to the time stamp of the last adapter item. Pull-to-refresh
 * resets the cursor to now and replaces the list, while load-more appends to it. The options menu
 * opens AdminActivity to create a bundle, or opens this activity again in mine mode.
 */
package qjh.liveauctionx.Bundle

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.todou.nestrefresh.base.OnLoadMoreListener
import com.todou.nestrefresh.base.OnRefreshListener

import kotlinx.android.synthetic.main.activity_explore.*

import qjh.liveauctionx.Admin.AdminActivity
import qjh.liveauctionx.MyAppCompatActivity
import qjh.liveauctionx.R
import qjh.liveauctionx.SpacesItemDecoration
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

class BundleActivity : MyAppCompatActivity() {
    companion object {
        /**
         * Intent extra key; when true, the query is also filtered by the current user's uid.
         */
        const val IS_MINE = "IS_MINE"
    }

    lateinit var db: FirebaseFirestore
    lateinit var adapter: BundleAdapter
    lateinit var layoutManager: GridLayoutManager
    /**
     * Page size passed to the Firestore query limit.
     */
    private val limit: Long = 10
    /**
     * Paging cursor: only documents with "t" strictly earlier are fetched, so starting at now
     * loads the newest page.
     */
    private var last_time_stamp: Timestamp = Timestamp.now()
    private var isMine: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore)
        PreferencesUtility.init(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        isMine = intent.getBooleanExtra(IS_MINE, false)
        supportActionBar?.setTitle(if (isMine) R.string.my_bundles else R.string.bundles)
        db = FirebaseFirestore.getInstance()
        layoutManager = GridLayoutManager(this, 2)
        adapter = BundleAdapter(isMine)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        mRecyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        val spacingInPixels = resources.getDimensionPixelSize(R.dimen.grid_layout_margin)
        mRecyclerView.addItemDecoration(SpacesItemDecoration(spacingInPixels))
        mRecyclerView.adapter = adapter
        // The first load runs with the cursor still at its creation-time value.
        getPost(true)
        rent_view_refresh_header.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                // Resetting the cursor makes a refresh start again from the newest bundle instead
                // of continuing after the oldest one shown.
                last_time_stamp = Timestamp.now()
                getPost(true)
            }
        })
        rent_view_footer.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                getPost(false)
            }
        })
    }

    /**
     * The menu is inflated in both modes, but returning false in mine mode keeps it from being
     * shown, so the add and me actions appear only in the full list.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_bundle, menu)
        if (this.isMine) {
            return false
        }
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = false
        when (item.itemId) {
            R.id.action_add -> {
                val intent = Intent(applicationContext, AdminActivity::class.java)
                intent.putExtra(AdminActivity.IS_NEW, true)
                startActivity(intent)
                result = true
            }
            R.id.action_me -> {
                // Opens a new instance filtered to the user rather than switching this one's mode.
                val intent = Intent(applicationContext, BundleActivity::class.java)
                intent.putExtra(IS_MINE, true)
                startActivity(intent)
                result = true
            }
            else ->
                result = super.onOptionsItemSelected(item)
        }
        return result
    }

    /**
     * isTop true replaces the adapter contents and false appends to them. Results are gathered in
     * a local list first so the whole page reaches the adapter in one notification.
     */
    private fun getPost(isTop: Boolean) {
        var first_data_set = ArrayList<BundleModel>()
        var bundle_query: Query
        if (isMine) {
            // currentUser!! throws if mine mode is used with no signed-in user.
            bundle_query = db.collection("BUNDLES").whereLessThan("t", last_time_stamp)
                .whereEqualTo("uid", FirebaseAuth.getInstance().currentUser!!.uid)
        } else {
            bundle_query = db.collection("BUNDLES").whereLessThan("t", last_time_stamp)
        }
        bundle_query
            .limit(limit)
            .orderBy("t", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(snapshot: QuerySnapshot?) {
                    explore_progress_bar.visibility = View.GONE
                    // Documents for which convertDocToBundleModel returns null are skipped, so a
                    // page can hold fewer than ten items.
                    for (doc in snapshot!!.documents) {
                        val new_post: BundleModel? = Utility.convertDocToBundleModel(doc)
                        if (new_post != null) {
                            first_data_set.add(new_post)
                        }
                    }
                    if (isTop) {
                        adapter.dataSet.clear()
                        adapter.dataSet.addAll(first_data_set)
                        adapter.notifyDataSetChanged()
                        rent_view_refresh_header.stopRefresh()
                    } else {
                        rent_view_footer.stopLoadMore()
                        adapter.dataSet.addAll(first_data_set)
                        // Only an empty page ends paging; a full or partial page keeps hasMore
                        // true, so one extra empty request is needed to reach the end.
                        if (first_data_set.size != 0) {
                            // Example: with 10 items shown and 4 new ones, size becomes 14 and the
                            // inserted range starts at 10 with count 4.
                            adapter.notifyItemRangeInserted(
                                adapter.dataSet.size - first_data_set.size,
                                first_data_set.size
                            )
                            // assume more posts
                            rent_view_footer.setHasMore(true)
                        } else {
                            // no more posts
                            rent_view_footer.setHasMore(false)
                        }
                    }
                    // Results are sorted descending, so the last item is the oldest and becomes
                    // the next cursor; with an empty list the cursor stays unchanged.
                    if (adapter.dataSet.size != 0) {
                        val last = adapter.dataSet.get(adapter.dataSet.size - 1)
                        last_time_stamp = last.time_stamp
                    }
                    if (adapter.dataSet.size != 0) {
                        last_time_stamp =
                            adapter.dataSet.get(adapter.dataSet.size - 1).time_stamp
                        empty_animation.visibility = View.GONE
                    } else if (isTop && adapter.dataSet.size == 0) {
                        showEmpty()
                    }
                }
            }).addOnFailureListener {
                // On failure, whichever indicator was running is stopped, and the empty animation
                // is shown even if items are already listed.
                if (isTop) rent_view_refresh_header.stopRefresh() else rent_view_footer.stopLoadMore()
                showEmpty()
                Toast.makeText(
                    this@BundleActivity, "Error, please restart app", Toast.LENGTH_LONG
                ).show()
            }
    }

    fun showEmpty() {
        empty_animation.visibility = View.VISIBLE
        empty_animation.setAnimation(R.raw.empty_schedule)
        empty_animation.playAnimation()
    }
}
