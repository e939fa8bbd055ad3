package qjh.liveauctionx.LiveStreaming.Audience

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import qjh.liveauctionx.LiveStreaming.VideoActivity
import qjh.liveauctionx.R

/**
 * The live room's audience: one avatar per document of LIVE/{host}/AUD, kept up to date by a
 * snapshot listener. Viewers who enter are added, and viewers who leave (their entry is deleted
 * when they end the call) are removed. A tap hands the viewer's uid to the host activity's
 * AudFragListener. The host is VideoActivity.broadcasterFirebaseUid, which is set before the
 * room opens.
 */
class AudienceFrag : Fragment() {

    interface AudFragListener {
        fun onClickProfile(uid: String)
    }

    companion object {
        const val TAG = "AudienceFrag"
        /**
         * Shared by every instance; the room's endCall and onDetach remove it, and onResume adds a
         * new one while it is null.
         */
        var audListener: ListenerRegistration? = null
    }

    private var listener: AudFragListener? = null
    private val adapter = AudienceAdapter()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not an AudFragListener leaves listener null, so taps do nothing.
        listener = context as? AudFragListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        audListener?.remove()
        audListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_audience, container, false)
        val recyclerView: RecyclerView = v.findViewById(R.id.audience_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : AudienceAdapter.OnItemClickListener {
            override fun onItemClick(audience: AudienceModel) {
                listener?.onClickProfile(audience.uid)
            }
        })
        return v
    }

    override fun onResume() {
        super.onResume()
        if (audListener == null) {
            addAudienceListener()
        }
    }

    private fun addAudienceListener() {
        val host = VideoActivity.broadcasterFirebaseUid ?: return
        // A new listener starts from an empty list, because its first snapshot lists every viewer.
        adapter.dataSet.clear()
        adapter.notifyDataSetChanged()
        audListener = FirebaseFirestore.getInstance().collection("LIVE").document(host).collection("AUD")
            .addSnapshotListener(EventListener<QuerySnapshot> { snapshot, e ->
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e)
                    return@EventListener
                }
                for (dc in snapshot!!.documentChanges) {
                    val index = adapter.dataSet.indexOfFirst { it.uid == dc.document.id }
                    when (dc.type) {
                        DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                            val audience = toAudienceModel(dc.document)
                            if (index == -1) {
                                adapter.dataSet.add(audience)
                                adapter.notifyItemInserted(adapter.dataSet.size - 1)
                            } else {
                                adapter.dataSet[index] = audience
                                adapter.notifyItemChanged(index)
                            }
                        }
                        DocumentChange.Type.REMOVED -> {
                            if (index != -1) {
                                adapter.dataSet.removeAt(index)
                                adapter.notifyItemRemoved(index)
                            }
                        }
                    }
                }
            })
    }

    /**
     * The entry is keyed by the viewer's uid. The name falls back to "A" as the entry's writer
     * does, and a missing time (the server time not yet set) reads as now.
     */
    private fun toAudienceModel(doc: DocumentSnapshot): AudienceModel {
        return AudienceModel(doc.id, doc.getString("name") ?: "A", doc.getString("u"), doc.getTimestamp("t") ?: Timestamp.now())
    }
}
