/*
 * Binds each AudienceModel in dataSet to one row and reports taps through an optional listener.
 * Callers own dataSet and must send the notify calls after changing it. The holder looks up the
 * item at tap time by adapter position, so a row tapped while it is being removed is ignored.
 */
package qjh.liveauctionx.LiveStreaming.Audience

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.Utility

/**
 * One avatar per viewer: the photo, or the name's initial on a coloured circle, with the name
 * below.
 */
class AudienceAdapter : RecyclerView.Adapter<AudienceAdapter.AudienceHolder>() {

    /**
     * Public and mutable; the adapter itself never changes it.
     */
    val dataSet: ArrayList<AudienceModel> = arrayListOf()
    /**
     * Null until set, so taps before then do nothing.
     */
    private var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(audience: AudienceModel)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    inner class AudienceHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val imageView: CircleImageView = view.findViewById(R.id.audience_image_view)
        internal val defaultImageView: CircleImageView = view.findViewById(R.id.audience_default_image_view)
        internal val label: TextView = view.findViewById(R.id.audience_image_label)
        internal val name: TextView = view.findViewById(R.id.audience_name)

        init {
            view.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION means the row has no current item, for example while it is being
                // removed, so there is nothing to report.
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemClick(dataSet[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudienceHolder {
        return AudienceHolder(LayoutInflater.from(parent.context).inflate(R.layout.audience_item, parent, false))
    }

    override fun onBindViewHolder(holder: AudienceHolder, position: Int) {
        val audience = dataSet[position]
        holder.name.text = audience.name
        // The name is passed along with the url for the initial that is shown when there is no
        // photo.
        Utility.setProfileImage(holder.itemView.context, audience.url, audience.name, holder.label, holder.imageView, holder.defaultImageView)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
