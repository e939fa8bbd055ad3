/*
 * Shows a mixed list of explore items in a RecyclerView and picks one of four row layouts for each
 * item from the type value its model carries. getItemViewType reads that value, onCreateViewHolder
 * turns it into a holder, and onBindViewHolder fills the row by casting the holder to the kind it
 * expects. Live stream rows load a thumbnail with Glide and open the stream through Utility. The
 * result of that call can replace the row's model or remove the row. A single pressed flag is
 * shared by all rows, so only one stream can be opening at a time.
 */
package qjh.liveauctionx.Explore

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.card.MaterialCardView

import qjh.liveauctionx.Enums.EnumsExplore
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.Utility

class PostAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds models of any type, indexed by adapter position, so every change to it needs a
     * matching notify call before the next layout pass.
     */
    val dataSet: ArrayList<Any> = arrayListOf()
    var listener: OnItemClickListener? = null
    /**
     * Shared by every stream row: while one open is pending, tapping any stream row only shows a
     * toast.
     */
    private var isPressed = false

    fun setOnItemClickListener(listener : OnItemClickListener, position: Int){
        this.listener = listener
    }

    interface OnItemClickListener{
        fun onItemClick(anyModel: Any)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view){
        internal var name: TextView = view.findViewById(R.id.explore_preview_name)
        internal var price: TextView = view.findViewById(R.id.explore_preview_price)
        internal var image_view: ImageView = view.findViewById(R.id.explore_preview_image_view)
        internal var progressBar: ProgressBar = view.findViewById(R.id.explore_preview_progress_bar)
        internal var topGradient: ImageView = view.findViewById(R.id.top_gradient)
        internal var btmGradient: ImageView = view.findViewById(R.id.btm_gradient)
        internal var cardView: MaterialCardView = view.findViewById(R.id.post_cardview)

        /**
         * adapterPosition is NO_POSITION while the item is being removed or before layout, and the
         * tap is then ignored. onBindViewHolder replaces this listener for non-advertisement
         * ExploreModel rows.
         */
        init {
            view.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemClick(dataSet[position])
                }
            }
        }
    }

    inner class StreamingHolder(view: View) : RecyclerView.ViewHolder(view){
        internal var name: TextView = view.findViewById(R.id.live_stream_preview_name)
        internal var image_view: ImageView = view.findViewById(R.id.live_stream_preview_image_view)
        internal var progressBar: ProgressBar = view.findViewById(R.id.live_stream_preview_progress_bar)
        internal var category: TextView = view.findViewById(R.id.live_stream_preview_category)

        /**
         * For LiveStreamingModel rows, onBindViewHolder replaces this listener with its own
         * open-stream handler.
         */
        init {
            view.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemClick(dataSet[position])
                }
            }
        }
    }

    inner class AdvHolder(view: View) : RecyclerView.ViewHolder(view){
        val title: TextView = view.findViewById(R.id.adv_title)
        val description: TextView = view.findViewById(R.id.adv_description)
    }

    inner class updateHolder(view: View) : RecyclerView.ViewHolder(view){

    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // For example, a type equal to LIVE_STREAM.type gets a StreamingHolder. Any value matching
        // none of the three listed types, including the 0 given for unknown models, gets the
        // update-version card.
        return if(viewType == EnumsExplore.VERSION_0.type){
            MyViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.post_cardview, parent, false)
            )
        } else if(viewType == EnumsExplore.LIVE_STREAM.type){
            StreamingHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.live_stream_cardview, parent, false)
            )
        } else if(viewType == EnumsExplore.ADVERTISEMENT.type){
            AdvHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.advertisement_cardview, parent, false)
            )
        } else {
            updateHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.update_version_cardview, parent, false)
            )
        }
    }


    /**
     * The holder is chosen only from this value, and onBindViewHolder casts on the model's class.
     * A LiveStreamingModel must therefore carry LIVE_STREAM.type, and an advertisement
     * ExploreModel must carry ADVERTISEMENT.type, or the cast throws ClassCastException.
     */
    override fun getItemViewType(position: Int): Int {
        return if(dataSet[position] is LiveStreamingModel){
            (dataSet[position] as LiveStreamingModel).type
        } else if (dataSet[position] is ExploreModel){
            (dataSet[position] as ExploreModel).type
        } else {
            0
        }
    }


    /**
     * The position must be a valid index, or removeAt throws. Marking the rows from that point on
     * as changed makes the shifted rows rebind.
     */
    fun removePost(removedItemPosition: Int) {
        dataSet.removeAt(removedItemPosition)
        notifyItemRemoved(removedItemPosition)
        notifyItemRangeChanged(removedItemPosition, itemCount)
    }

    override fun onBindViewHolder(holders: RecyclerView.ViewHolder, listPosition: Int) {
        val anyModel = dataSet[listPosition]
        val context = holders.itemView.context
        // Stream thumbnails are center-cropped and requested at 500 by 600 pixels.
        val requestOptions = RequestOptions()
            .centerCrop()
            .override(500, 600)

        if(anyModel is ExploreModel) {
            if(anyModel.type == EnumsExplore.ADVERTISEMENT.type){
                val advHolder = holders as AdvHolder
                advHolder.title.text = anyModel.name
                advHolder.description.text = anyModel.about_me
            } else {
                // Setting this replaces the click handler set in the holder's init, so these rows
                // show a toast instead of reaching the item listener.
                holders.itemView.setOnClickListener {
                    Toast.makeText(context, "new update", Toast.LENGTH_LONG).show()
                }
            }
        }

        if(anyModel is LiveStreamingModel) {
            val streamingHolder = holders as StreamingHolder
            streamingHolder.name.text = anyModel.channel_id
            streamingHolder.name.isSelected = true

            // The bitmap is set by hand once it is ready. When loading fails, the image is cleared
            // so that a recycled row does not keep the picture of the stream it showed before.
            Glide.with(context)
                .asBitmap()
                .apply(requestOptions)
                .load(anyModel.url)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        streamingHolder.image_view.setImageBitmap(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        streamingHolder.image_view.setImageDrawable(null)
                    }
                })


            streamingHolder.category.text = anyModel.tag

            streamingHolder.itemView.setOnClickListener {
                // The flag only resets inside the openLiveStreamVideo callback, so further taps
                // are refused until that callback runs.
                if (isPressed) {
                    Toast.makeText(context, "Loading...", Toast.LENGTH_LONG).show()
                } else {
                    isPressed = true
                    streamingHolder.progressBar.visibility = View.VISIBLE
                    streamingHolder.progressBar.isIndeterminate = true

                    // The callback first resets the flag and hides the spinner. It then updates
                    // the list and, if given one, starts the returned intent.
                    Utility.openLiveStreamVideo(context, anyModel.uid) { result, intent, deleteMode ->
                        isPressed = false
                        streamingHolder.progressBar.isIndeterminate = false
                        streamingHolder.progressBar.visibility = View.GONE

                        // The row is looked up again: the list may have changed while loading.
                        val position = dataSet.indexOf(anyModel)
                        // When deleteMode is set, removing the row wins over any result. If the
                        // item is no longer in the list (position -1), the list is left alone and
                        // only the intent is launched.
                        if (deleteMode && position != -1) {
                            removePost(position)
                        } else if(result != null && position != -1) {
                            // Putting the new model in place and calling notifyItemChanged rebinds
                            // this row with the fresh data.
                            dataSet[position] = result
                            notifyItemChanged(position)
                        }

                        intent?.let {
                            context.startActivity(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts every entry in dataSet, whatever its type.
     */
    override fun getItemCount(): Int {
        return dataSet.size
    }
}
