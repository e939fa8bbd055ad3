/*
 * Shows bundle cards in a list and keeps `dataSet` as the only copy of what each row displays.
 * Tapping a card re-reads its document from the Firestore BUNDLES collection, then updates or
 * drops that row and opens the preview screen with the fresh data. When `isMine` is true, each
 * card also offers delete, which asks for confirmation first, and edit, which hands the bundle's
 * fields to AdminActivity. After any asynchronous step, the row is found again by `doc_id`,
 * because its index may have shifted in the meantime.
 */
package qjh.liveauctionx.Bundle

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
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
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import qjh.liveauctionx.Admin.AdminActivity
import qjh.liveauctionx.Explore.ExplorePreviewActivity
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.Utility
import render.animations.Attention
import render.animations.Render

/**
 * `isMine` is fixed for the adapter's whole life and decides whether the owner controls are shown
 * and wired up.
 */
class BundleAdapter(val isMine: Boolean) : RecyclerView.Adapter<BundleAdapter.MyViewHolder>() {

    interface OnItemClickListener { fun onItemClick(anyModel: Any) }
    fun setOnItemClickListener(listener: OnItemClickListener, position: Int) {
        this.listener = listener
    }

    /**
     * The view holder calls this with the row's model only when the row still has a valid adapter
     * position.
     */
    var listener: OnItemClickListener? = null
    /**
     * Callers fill this list directly; the adapter reads rows by index while binding.
     */
    val dataSet = ArrayList<BundleModel>()

    // Shared across all items so only one item can be loading at a time
    private var isPressed = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.post_cardview, parent, false)
        return MyViewHolder(view)
    }

    /**
     * After the removal, rows from that index onward are asked to rebind, so their click handlers
     * and labels match their new places.
     */
    private fun removePost(listPosition: Int) {
        dataSet.removeAt(listPosition)
        notifyItemRemoved(listPosition)
        notifyItemRangeChanged(listPosition, itemCount)
    }

    override fun onBindViewHolder(holder: MyViewHolder, listPosition: Int) {
        val model = dataSet[listPosition]
        val context = holder.itemView.context
        // Images are cropped to fill the view and decoded at 500 by 600 pixels.
        val options = RequestOptions().centerCrop().override(500, 600)
        // INVISIBLE keeps the buttons' space, so cards look the same size whether or not they
        // belong to the user.
        holder.deleteButton.visibility = if (isMine) View.VISIBLE else View.INVISIBLE
        holder.editButton.visibility = if (isMine) View.VISIBLE else View.INVISIBLE
        holder.itemView.setSafeOnClickListener {
            if (isPressed) { return@setSafeOnClickListener }
            isPressed = true
            holder.progressBar.visibility = View.VISIBLE
            holder.progressBar.isIndeterminate = true
            Render(context).also { it.setAnimation(Attention().Bounce(holder.itemView)); it.start() }
            // The lock is released first, so every outcome of the read, failure included, lets
            // another card be tapped.
            FirebaseFirestore.getInstance().collection("BUNDLES").document(model.doc_id).get().addOnCompleteListener { task ->
                isPressed = false
                holder.progressBar.visibility = View.GONE
                // The list may have changed meanwhile, so the row is found again by its id.
                val position = dataSet.indexOfFirst { it.doc_id == model.doc_id }
                // A null message means the document was found; a missing document removes its row
                // and reports it, and a failed read asks the user to retry.
                val toastMessage = if (task.isSuccessful) {
                    val doc = task.result!!
                    if (doc.exists()) {
                        val newBundleModel = Utility.convertDocToBundleModel(doc)
                        // If conversion returns null, the row stays unchanged, nothing opens and
                        // no toast is shown.
                        if (newBundleModel != null) {
                            if (position != -1) {
                                dataSet[position] = newBundleModel
                                notifyItemChanged(position)
                            }
                            // The preview still opens with fresh data even when the row has left
                            // the list during the read.
                            open(context, newBundleModel)
                        }
                        null
                    } else { if (position != -1) removePost(position); "Does not exist anymore" }
                } else { "try again" }
                if (toastMessage != null) { Toast.makeText(context.applicationContext, toastMessage, Toast.LENGTH_LONG).show() }
            }
        }

        if (!isMine) {
            // Buttons that are not the user's are already hidden; here they also get handlers that
            // do nothing.
            holder.deleteButton.setSafeOnClickListener { /* do nothing */ }
            holder.editButton.setSafeOnClickListener { /* do nothing */ }
        } else {
            holder.deleteButton.setSafeOnClickListener {
                val dialog = MaterialAlertDialogBuilder(context)
                dialog.setTitle("Are you sure?")
                dialog.setMessage("This post will be deleted forever.")
                // The Firestore delete is started without waiting for its result, and the row is
                // removed locally at once.
                dialog.setPositiveButton("Delete") { _, _ ->
                    FirebaseFirestore.getInstance().collection("BUNDLES").document(model.doc_id).delete()
                    val position = dataSet.indexOfFirst { it.doc_id == model.doc_id }
                    if (position != -1) removePost(position)
                }
                dialog.setNegativeButton("Cancel") { dialog1, _ ->
                    dialog1.dismiss()
                }
                dialog.show()
            }
            holder.editButton.setSafeOnClickListener {
                // The edit screen receives the bundle's current fields under AdminActivity's keys,
                // including `doc_id`, so it can target the same document.
                val intent = Intent(context, AdminActivity::class.java).apply {
                    putExtra(AdminActivity.IMAGE_URLS, model.image_urls.toTypedArray())
                    putExtra(AdminActivity.TITLE, model.title)
                    putExtra(AdminActivity.PRICE, model.price)
                    putExtra(AdminActivity.BIO, model.info)
                    putExtra(AdminActivity.DOC_ID, model.doc_id)
                }
                context.startActivity(intent)
            }
        }
        holder.name.text = model.title
        // Only the first image is shown, so `image_urls` must hold at least one entry.
        Glide.with(context).load(model.image_urls[0]).apply(options).into(holder.image_view)
        // The price appears as a whole number after a dollar sign, for example 25 becomes "$25".
        holder.price.text = "$" + model.price.toString()
    }

    /**
     * Starts the preview screen and, without waiting, raises the document's `vws` field by one;
     * `context` must be an Activity because of the cast below.
     */
    fun open(context: Context, bundleModel: BundleModel) {
        val intent = Intent(context, ExplorePreviewActivity::class.java).apply {
            putExtra(ExplorePreviewActivity.UID, bundleModel.uid)
            putExtra(ExplorePreviewActivity.TITLE, bundleModel.title)
            putExtra(ExplorePreviewActivity.INFO, bundleModel.info)
            putExtra(ExplorePreviewActivity.PRICE, bundleModel.price)
            putExtra(ExplorePreviewActivity.IMAGE_URL, bundleModel.image_urls.toTypedArray())
            // `video_urls` may be null, in which case a null extra is passed.
            putExtra(ExplorePreviewActivity.VIDEOS_URL, bundleModel.video_urls?.toTypedArray())
            putExtra(ExplorePreviewActivity.NUMBER_OF_VIEWS, bundleModel.view_number)
        }
        FirebaseFirestore.getInstance().collection("BUNDLES").document(bundleModel.doc_id)
                .update(mapOf(Pair("vws", FieldValue.increment(1L))))
        context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context as Activity).toBundle())
    }

    override fun getItemCount(): Int { return dataSet.size }

    /**
     * Inner class, so its click handler can reach the adapter's `listener` and `dataSet`.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.explore_preview_name)
        val price = itemView.findViewById<TextView>(R.id.explore_preview_price)
        val deleteButton = itemView.findViewById<ImageView>(R.id.delete_button)
        val editButton = itemView.findViewById<ImageView>(R.id.edit_button)
        val image_view = itemView.findViewById<ImageView>(R.id.explore_preview_image_view)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.explore_preview_progress_bar)
        init {
            itemView.setOnClickListener {
                // `adapterPosition` is NO_POSITION while the row is being removed or laid out, so
                // that case is skipped.
                val position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemClick(dataSet[position])
                }
            }
        }
    }
}
