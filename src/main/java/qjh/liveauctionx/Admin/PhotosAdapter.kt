/*
 * Callers fill the public dataSet and register one click listener. Each row binds one PhotoModel,
 * and a tap on a row hands that model and its position back to the listener. Nothing here calls a
 * notify method, so whoever edits dataSet must notify the adapter.
 */
package qjh.liveauctionx.Admin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import qjh.liveauctionx.PhotoModel
import qjh.liveauctionx.R

/**
 * The bundle's photo slots, shown as a grid by AdminActivity. A slot with data "" is empty. A slot
 * that is uploading shows its local photo with a progress mark over it.
 */
class PhotosAdapter(val context: Context) : RecyclerView.Adapter<PhotosAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(photoModel: PhotoModel, position: Int)
    }

    /**
     * Read on every bind and every click, so a change made without a notify call leaves rows
     * showing stale slots.
     */
    var dataSet = ArrayList<PhotoModel>()

    /**
     * Holds one listener only: a later setOnItemClickListener replaces the earlier one, and with
     * none set, taps do nothing.
     */
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image_view = itemView.findViewById<ImageView>(R.id.photo_admin_image_view)
        val empty_label = itemView.findViewById<TextView>(R.id.photo_admin_empty)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.photo_admin_progress_bar)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION (-1) while the row is being removed or not yet
                // laid out; the check keeps dataSet[-1] from throwing.
                val position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemClick(dataSet[position], position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.photo_admin_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val photo = dataSet[position]
        // Set on every bind, so a recycled holder does not keep the progress mark of its earlier
        // slot.
        holder.progressBar.visibility = if (photo.isUploading) View.VISIBLE else View.GONE
        if (photo.data == "") {
            // Holders are recycled, so the pending Glide load is cancelled and the drawable
            // cleared; otherwise a late load could land in this empty slot.
            Glide.with(context).clear(holder.image_view)
            holder.image_view.setImageDrawable(null)
            holder.image_view.visibility = View.GONE
            holder.empty_label.visibility = View.VISIBLE
        } else {
            holder.empty_label.visibility = View.GONE
            holder.image_view.visibility = View.VISIBLE
            Glide.with(context).load(photo.data).apply(RequestOptions().centerCrop()).into(holder.image_view)
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
