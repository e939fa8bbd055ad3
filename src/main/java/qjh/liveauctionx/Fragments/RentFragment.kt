/*
 * Shows a two-column grid of advertisement and live-stream posts read from Firestore, with
 * pull-to-refresh and load-more paging. A refresh resets the timestamp cursor to now, clears the
 * list, reads every ADV document older than the cursor, and then chains into one LIVE page. That
 * page's callback places the ads at the top. Load-more reads the next LIVE page older than the
 * cursor and appends it below the current rows. Both paths share last_time_stamp, which each LIVE
 * read moves to the time of the last live row, and the isLoading flag, which spans the whole
 * ADV-then-LIVE chain.
 */
package qjh.liveauctionx.Fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.todou.nestrefresh.LoadMoreFooterView
import com.todou.nestrefresh.RefreshHeaderView
import com.todou.nestrefresh.base.OnLoadMoreListener
import com.todou.nestrefresh.base.OnRefreshListener

import java.util.ArrayList

import qjh.liveauctionx.Enums.EnumsExplore
import qjh.liveauctionx.Enums.EnumsProfessional
import qjh.liveauctionx.Explore.ExploreModel
import qjh.liveauctionx.Explore.LiveStreamingModel
import qjh.liveauctionx.Explore.PostAdapter
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.udkmeidku.Explore.GridSpacingItemDecoration

class RentFragment : Fragment() {
    var v : View? = null
    /**
     * Page size of each LIVE query; ADV queries are not limited.
     */
    private val limit = 20
    companion object{
        val TAG = "RentFrag"
        fun newInstance(): RentFragment {
            return RentFragment()
        }
    }
    /**
     * Set in onAttach and used by the GridLayoutManager, so onCreateView relies on the fragment
     * being attached first.
     */
    lateinit var myContext: Context
    override fun onAttach(context: Context) {
        super.onAttach(context)
        myContext = context
        PreferencesUtility.init(context)
    }



    lateinit var adapter: PostAdapter
    lateinit var db: FirebaseFirestore
    /**
     * Guards the automatic first load so it runs only once per fragment instance.
     */
    var once = false
    /**
     * Paging cursor: every query reads only documents whose t is strictly less than this, so the
     * row carrying exactly this time is not read again.
     */
    var last_time_stamp = Timestamp.now()
    lateinit var layoutManager: GridLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is cached across view recreations and detached from its old parent, since a
        // view can have only one parent; adapter, listeners and data from the first inflation are
        // kept.
        if (v != null) {
            (v?.parent as? ViewGroup)?.removeView(v)
            return  v
        }
        v = inflater.inflate(
            R.layout.activity_explore,
            container, false
        )
        val recyclerView : RecyclerView = v!!.findViewById(R.id.mRecyclerView)
        setHasOptionsMenu(true)
        db = FirebaseFirestore.getInstance()
        v?.findViewById<ProgressBar>(R.id.explore_progress_bar)?.isIndeterminate = true

        layoutManager  = GridLayoutManager(myContext, 2)
        // Ads and items whose category is MODEL fill both columns; everything else takes one, so
        // [ad, live, live] gives the ad its own row and the two lives side by side.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val explorer_model: ExploreModel? = (adapter.dataSet[position] as? ExploreModel)
                if (explorer_model != null && (explorer_model.type == EnumsExplore.ADVERTISEMENT.type || explorer_model.category == EnumsProfessional.MODEL.type))
                    return 2 // advertisements and models take the full row

                return 1
            }
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        val spacingInPixels: Int = resources.getDimensionPixelSize(R.dimen.grid_layout_margin)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(2, spacingInPixels, true, 0, true))

        adapter = PostAdapter()
        recyclerView.adapter = adapter
        v?.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header)?.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                // Reset the cursor so a refresh starts again from the newest documents.
                last_time_stamp = Timestamp.now()
                getLivePost()
                // The refresh spinner stops after a fixed 2 seconds, whether or not the queries
                // have finished.
                v?.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header)?.postDelayed({ v?.findViewById<RefreshHeaderView>(R.id.rent_view_refresh_header)?.stopRefresh() }, 2000)
            }
        })

        v?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Continues from the cursor left by the previous LIVE read; false means rows are
                // appended and the ads are left alone.
                getLiveStreamingVideo(false)
                v?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.postDelayed({ v?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.stopLoadMore() }, 2000)
            }
        })

        if (!once) {
            once = true
            getLivePost()
        }

        return v
    }

    private var isLoading = false
    fun getLivePost(){
        // A second refresh is ignored while one is running. The flag is cleared in the LIVE
        // query's callback, or when the ADV query fails, so it covers the whole ADV-then-LIVE
        // chain.
        if (isLoading) {
            return
        }
        isLoading = true

        // offerList stays empty on this path and is only passed through to be appended after the
        // live rows.
        var adv_list : ArrayList<ExploreModel> = ArrayList<ExploreModel>()
        var offerList : ArrayList<ExploreModel> = ArrayList<ExploreModel>()
        // The list is emptied before the query, so it stays empty until the LIVE callback fills
        // it.
        adapter.dataSet.clear()
        adapter.notifyDataSetChanged()

        db.collection("ADV")
            .whereLessThan("t", last_time_stamp)
            .orderBy("t", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener { task ->
                v?.findViewById<ProgressBar>(R.id.explore_progress_bar)?.visibility = View.GONE

                if (task.isSuccessful && task.result != null) {

                    for (document in task.result!!) {
                        var title = document.getString("title").orEmpty()
                        var description = document.getString("description").orEmpty()
                        // Missing fields fall back to an empty title or description, the current
                        // time, or the ADVERTISEMENT type.
                        val t : Timestamp = document.getTimestamp("t") ?: Timestamp.now()
                        val ty : Int = document.getLong("ty")?.toInt() ?: EnumsExplore.ADVERTISEMENT.type
                        val doc_id: String = document.id

                        adv_list.add(ExploreModel(
                            0,
                            ty,
                            doc_id,
                            title,
                            description,
                            "",
                            "",
                            0,
                            0,
                            t,
                            arrayListOf(),
                            null
                        ))
                    }
                    getLiveStreamingVideo(true, adv_list, offerList)
                } else {
                    // On failure the LIVE query is never started, so the flag is released here and
                    // the list stays empty.
                    isLoading = false
                }
            }
    }



    fun getLiveStreamingVideo( isTop: Boolean, adv_list: ArrayList<ExploreModel>? = null, offerList: ArrayList<ExploreModel>? = null)  {
        db.collection("LIVE").whereLessThan("t", last_time_stamp)
            .orderBy("t", Query.Direction.DESCENDING).limit(limit.toLong())
            .get()
            .addOnCompleteListener { task ->
                isLoading = false

                if (task.isSuccessful && task.result != null) {
                        Log.d(
                            TAG,
                            "getting LIVE documents successfully " + task.result!!.size().toString()
                        )
                        val sizeLiveVideo: Int = task.result!!.size()
                        // Index where appended rows will start, used for the range notification
                        // below.
                        val firstNew: Int = adapter.dataSet.size
                    
                        for (document in task.result!!) {

                            val ty : Int = document.getLong("ty")?.toInt() ?: EnumsExplore.LIVE_STREAM.type
                            val doc_id: String = document.id
                            // Documents missing chid, t or u are skipped; g may be null.
                            val chid: String = document.getString("chid") ?: continue
                            val t = document.getTimestamp("t") ?: continue
                            val u = document.getString("u") ?: continue
                            val g = document.getString("g")

                            adapter.dataSet.add(LiveStreamingModel(ty,
                                doc_id,
                                chid,
                                u,
                                t,
                                g))
                        }

                        // Inserting each ad at index 0 reverses the query order: ads fetched
                        // newest first as [A, B, C] end up as [C, B, A] ahead of the live rows.
                        if (isTop) {
                            if (adv_list != null) {
                                for (adv in adv_list) {
                                    adapter.dataSet.add(0, adv)
                                }
                            }

                            if (offerList != null) {
                                adapter.dataSet.addAll(offerList)
                            }


                            adapter.notifyDataSetChanged()
                        } else {
                            // The inserted count is the number of rows actually added, which can
                            // be lower than sizeLiveVideo when documents were skipped. hasMore
                            // follows the raw document count, so a page of only skipped documents
                            // still reports more.
                            if (sizeLiveVideo != 0) {
                                adapter.notifyItemRangeInserted(
                                    firstNew, adapter.dataSet.size - firstNew
                                )
                                v?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.setHasMore(true)
                            } else {
                                v?.findViewById<LoadMoreFooterView>(R.id.rent_view_footer)?.setHasMore(false)
                            }
                        }

                        // The cursor moves only when the last row is a live stream. If a refresh
                        // returns ads but no live rows, the last row is an ad and the cursor stays
                        // at the refresh time.
                        if (adapter.dataSet.size != 0) {
                            (adapter.dataSet[adapter.dataSet.size - 1] as? LiveStreamingModel)?.let { last_time_stamp = it.time_stamp }
                        }
                } else {
                    // The toast is shown only while the fragment is attached to an activity, and
                    // it uses the application context.
                    if (activity != null) {
                        Toast.makeText(activity?.applicationContext, "Try again!", Toast.LENGTH_LONG).show()
                        Log.d(TAG, "Error getting live streaming documents: ", task.exception)
                    }
                }
            }
    }
}
