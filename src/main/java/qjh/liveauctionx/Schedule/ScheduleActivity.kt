/*
 * Shows the signed-in user's paid livestream sessions from the Firestore "HANG" collection as a
 * paged single-column list, with pull-to-refresh and load-more. getPost runs two chained queries,
 * one for rows where the user is "uid" and one for rows where the user is "ouid". It turns each
 * document into a row through convertPost, then either replaces the adapter's list or appends to
 * it. The isLoading flag keeps refresh and load-more from overlapping, and each side pages from
 * the oldest row of that side already shown. Long-pressing a row offers clipboard copies of its
 * fields and a bug report dialog.
 */
package qjh.liveauctionx.Schedule

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.todou.nestrefresh.LoadMoreFooterView
import com.todou.nestrefresh.RefreshHeaderView
import com.todou.nestrefresh.base.OnLoadMoreListener
import com.todou.nestrefresh.base.OnRefreshListener
import qjh.liveauctionx.Enums.EnumsLivestreamPayment
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility
import qjh.udkmeidku.Explore.GridSpacingItemDecoration

class ScheduleActivity : AppCompatActivity() {

    lateinit var db: FirebaseFirestore
    /**
     * True from the start of getPost until its second query succeeds or either query fails; while
     * true, further getPost calls do nothing.
     */
    var isLoading = false
    lateinit var adapter: ScheduleAdapter
    lateinit var layoutManager: GridLayoutManager
    private var once: Boolean=false
    private var last_time_stamp= Timestamp.now()
    /**
     * Cap per query, so one page adds at most 10 rows: up to 5 from each side.
     */
    val limit:Long=5
    var specify_uid: String? = null
    companion object{
        /**
         * Set on the companion, so it is shared by all instances: true from any instance's
         * onCreate until any instance's onDestroy.
         */
        var OPEN=false
        private const val TAG = "ScheduleActivity"
        /**
         * Intent extra key; its value is read into specify_uid in onCreate.
         */
        val SPECIFIC_UID = "SPECIFIC_UID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore)
        PreferencesUtility.init(this)
        val prog= findViewById<ProgressBar>(R.id.explore_progress_bar)
        // The bar spins with no progress value and is hidden after the first query answers, so it
        // only covers the first load.
        prog.isIndeterminate=true
        OPEN=true
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setTitle(R.string.schedule_and_payment)
        specify_uid=intent.getStringExtra(SPECIFIC_UID)

        db= FirebaseFirestore.getInstance()

        // Span count 1 gives a single column, so each row takes the full width.
        layoutManager= GridLayoutManager(this, 1)
        adapter= ScheduleAdapter()

        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager=layoutManager
        findViewById<RecyclerView>(R.id.mRecyclerView).itemAnimator=DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.mRecyclerView).overScrollMode= View.OVER_SCROLL_ALWAYS
        val top_offset: Int = resources.getDimensionPixelSize(R.dimen.grid_layout_margin)

        findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(GridSpacingItemDecoration(2, -1 * top_offset, true, 0))

        findViewById<RecyclerView>(R.id.mRecyclerView).adapter=adapter
        // Every entry of the long-press menu returns true from its listener, which marks the click
        // as handled.
        adapter.setOnItemClickListener(
            object : ScheduleAdapter.OnItemClickListener{
                override fun onItemClick(sch_model: ScheduleModel) {

                }

                override fun onItemLongClick(sch_model: ScheduleModel, contextMenu: ContextMenu) {
                    contextMenu.add("Copy schedule").setOnMenuItemClickListener {
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        // Each copy entry puts one field of the pressed row on the clipboard as
                        // plain text, under its own label.
                        val clip = ClipData.newPlainText("schedule", sch_model.info)
                        clipboard.setPrimaryClip(clip)
                        return@setOnMenuItemClickListener true
                    }
                    contextMenu.add("Copy id").setOnMenuItemClickListener {
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("schedule id", sch_model.doc_id)
                        clipboard.setPrimaryClip(clip)
                        return@setOnMenuItemClickListener true
                    }
                    contextMenu.add("Copy name").setOnMenuItemClickListener {
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("name", sch_model.name)
                        clipboard.setPrimaryClip(clip)
                        return@setOnMenuItemClickListener true
                    }
                    contextMenu.add("Copy username").setOnMenuItemClickListener {
                        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("username", sch_model.username)
                        clipboard.setPrimaryClip(clip)
                        return@setOnMenuItemClickListener true
                    }
                    contextMenu.add("Report a bug").setOnMenuItemClickListener {
                        // currentUser!! throws if nobody is signed in when this entry is chosen.
                        val uid = FirebaseAuth.getInstance().currentUser!!.uid
                        Utility.openReportDialog(uid, this@ScheduleActivity)
                        return@setOnMenuItemClickListener true
                    }
                }

            }
        )

        // Loads the first page as a refresh, so the list starts from the current time.
        getPost(true)

        findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header).setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh() {
                // A refresh replaces the whole list with the newest rows of both sides.
                getPost(true)
            }
        })
        findViewById<LoadMoreFooterView>(R.id.rent_view_footer).setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore() {
                // Load-more appends rows older than the oldest ones already listed.
                getPost(false)
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar's Up arrow act like the back button; returning true reports the event
        // as handled.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared flag that onCreate set.
        OPEN=false
    }

    /**
     * Returns null when "ty", "uid", "ouid" or "pr" is missing, so getPost skips that document. A
     * missing item, name or username becomes "error", and a missing "t" becomes now. The buyer
     * flag picks which side's fields fill the row: "name", "um" and "myu" when true, "oname",
     * "uom" and "otu" when false.
     */
    fun convertPost(document: DocumentSnapshot, buyer: Boolean): ScheduleModel? {
        val ty = document.getLong("ty")?.toInt() ?: return null
        val poster = document.getString("uid") ?: return null
        val other_side = document.getString("ouid") ?: return null
        val info= document.getString("item")?:"error"
        val amount= document.getLong("pr") ?: return null
        val time_stamp = document.getTimestamp("t")?: Timestamp.now()
        val name = document.getString(if(buyer) "name" else "oname")?:"error"
        val username = document.getString(if(buyer) "um" else "uom")?:"error"
        val image_url =if(buyer) document.getString("myu") else document.getString("otu")

        val reason=document.getString("n")
        val client_secret= document.getString("client_secret")
        // price is stored in cents; whole dollars show without them
        val content= info+ "\nAmount: $${amount/100}" + if (amount % 100 != 0L) ".%02d".format(amount % 100) else ""
        // amount.toInt() narrows the stored Long to an Int for the model.
        return ScheduleModel(poster, other_side, name, username, content, document.id, ty, time_stamp, image_url, amount.toInt(), reason, client_secret, buyer)
    }

    // Loads paid sessions where the user is the poster, then those where the user is the other side
    private fun getPost(isTop: Boolean) {
        // Refresh and load-more share this flag, so a call made while a query is still running
        // returns without querying. The flag is cleared when the second query is in, or when
        // either query fails.
        if(isLoading){
            return
        }
        isLoading=true
        // Load-more goes on after the oldest row shown of each side; a refresh starts from now.
        val cursor = { buyer: Boolean -> if (isTop) Timestamp.now() else adapter.dataSet.lastOrNull { it.buyer == buyer }?.time_stamp ?: Timestamp.now() }
        // A signed-in user is required here: currentUser!! throws when nobody is signed in. Only
        // documents of the paid type with "t" before the cursor are read, newest first, at most
        // limit (5) per query.
        db.collection("HANG").whereLessThan("t", cursor(false))
            .whereEqualTo("uid", FirebaseAuth.getInstance().currentUser!!.uid).whereEqualTo("ty", EnumsLivestreamPayment.PAID.type)
            .limit(limit).orderBy("t", Query.Direction.DESCENDING)
            .get().addOnSuccessListener { result ->
                findViewById<ProgressBar>(R.id.explore_progress_bar).visibility=View.GONE
                // This list collects both queries; the adapter gets it once the second is in.
                val dataSet= mutableListOf<ScheduleModel>()
                for (document in result!!.documents) {
                    val s= convertPost(document, false) ?: continue
                    dataSet.add(s)
                }
                // Logged before either query's rows reach the adapter, so this is the size before
                // the update.
                Log.d(TAG, "adapter size: ${adapter.dataSet.size}")

                // This runs only after the first query succeeds, so the two fetches never overlap.
                // If it fails, the empty animation is shown even if earlier rows are listed.
                db.collection("HANG").whereLessThan("t", cursor(true))
                    .whereEqualTo("ouid", FirebaseAuth.getInstance().currentUser!!.uid).whereEqualTo("ty", EnumsLivestreamPayment.PAID.type)
                    .limit(limit).orderBy("t", Query.Direction.DESCENDING)
                    .get().addOnSuccessListener {
                        result1->
                        isLoading=false
                        for (document in result1!!.documents) {
                            // Rows where the user is "ouid" are built with buyer true. They follow
                            // the first query's rows in the list, so a page is grouped by side,
                            // not ordered by time across both sides.
                            val s= convertPost(document, true) ?: continue
                            dataSet.add(s)
                        }
                        if(isTop){
                            // A refresh drops all rows shown before and redraws the whole list.
                            adapter.dataSet.clear()
                            adapter.dataSet.addAll(dataSet)
                            adapter.notifyDataSetChanged()
                            findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header).stopRefresh()
                        }else{
                            findViewById<LoadMoreFooterView>(R.id.rent_view_footer).stopLoadMore()
                            adapter.dataSet.addAll(dataSet)
                            // An empty page tells the footer there is nothing more, and the list
                            // is left as it was.
                            if(dataSet.size==0){
                                findViewById<LoadMoreFooterView>(R.id.rent_view_footer).setHasMore(false)
                            }else{
                                // The start index is the old size. For example, 10 rows plus 4 new
                                // gives size 14, so the 4 rows are inserted at 10.
                                adapter.notifyItemRangeInserted(adapter.dataSet.size-dataSet.size, dataSet.size)
                                findViewById<LoadMoreFooterView>(R.id.rent_view_footer).setHasMore(true)
                            }

                        }
                        // After each successful page, last_time_stamp holds the time of the last
                        // row in the adapter's list.
                        if (adapter.dataSet.size!=0){
                            val p= adapter.dataSet[adapter.dataSet.size-1]
                            last_time_stamp=p.time_stamp
                        }
                        Log.d(TAG, "adapter size: ${adapter.dataSet.size}")
                        if (adapter.dataSet.size!=0){
                            last_time_stamp=adapter.dataSet[adapter.dataSet.size-1].time_stamp
                        }else{
                            // Shown when the list is empty after this page, whether it was a
                            // refresh or a load-more.
                            showEmpty()
                        }
                    }
                    .addOnFailureListener {
                        isLoading=false
                        // Stops whichever indicator this call started, so the header or footer
                        // does not keep spinning after the failure.
                        if(isTop) findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header).stopRefresh() else findViewById<LoadMoreFooterView>(R.id.rent_view_footer).stopLoadMore()
                        showEmpty()
                        Toast.makeText(this, "Error, please restart app", Toast.LENGTH_LONG).show()
                    }
            }
            .addOnFailureListener{
                isLoading=false
                // The first query failed, so the second never runs; the progress bar is hidden
                // here instead of in the success path.
                findViewById<ProgressBar>(R.id.explore_progress_bar).visibility=View.GONE
                if(isTop) findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header).stopRefresh() else findViewById<LoadMoreFooterView>(R.id.rent_view_footer).stopLoadMore()
                showEmpty()
                Toast.makeText(this, "Error, please restart app", Toast.LENGTH_LONG).show()
            }
    }

    fun showEmpty() {
        // Makes the Lottie view visible, loads the empty-schedule animation into it and starts it
        // playing.
        findViewById<LottieAnimationView>(R.id.empty_animation).visibility=View.VISIBLE
        findViewById<LottieAnimationView>(R.id.empty_animation).setAnimation(R.raw.empty_schedule)
        findViewById<LottieAnimationView>(R.id.empty_animation).playAnimation()
    }

    override fun onStop() {
        super.onStop()
        // Calls the adapter's setPressed with false each time the activity stops.
        adapter.setPressed(false)
    }

}
