/*
 * Shows follow records that start with only a uid and a time, and fills in each user's details
 * lazily. The owner adds models to dataSet and notifies the adapter. On a model's first bind,
 * onBindViewHolder blanks the row and starts one USERS read. When that read returns, the model is
 * updated and its row is rebound at the model's current index. A tap passes the row's model to
 * onClick, at most once a second.
 */
package qjh.liveauctionx.Follow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import de.hdodenhof.circleimageview.CircleImageView
import qjh.liveauctionx.Explore.FollowModel
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.Utility

/**
 * One row per follow record. A row's name, username and photo are read from the user's USERS
 * document the first time it is bound (hasLoaded), then kept in the model.
 */
class FollowAdapter(private val onClick: (FollowModel) -> Unit) :
    RecyclerView.Adapter<FollowAdapter.MyViewHolder>() {

    /**
     * Filled by the caller, which must notify the adapter after each change.
     */
    val dataSet = ArrayList<FollowModel>()

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val follow_name: TextView = itemView.findViewById(R.id.follow_name)
        val follow_username: TextView = itemView.findViewById(R.id.follow_username)
        val profile_label: TextView = itemView.findViewById(R.id.follow_image_profile_label)
        val profile_image: CircleImageView = itemView.findViewById(R.id.follow_profile_image)
        val background_image: CircleImageView = itemView.findViewById(R.id.follow_profile_image_background)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.follow_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val model = dataSet[position]

        // Set on every bind, since a recycled holder would otherwise pass the model it held
        // before.
        holder.itemView.setSafeOnClickListener {
            onClick(model)
        }

        if (!model.hasLoaded) {
            // Blanked first so a recycled row does not show the previous user while the read is
            // pending.
            holder.follow_name.text = ""
            holder.follow_username.text = ""
            holder.profile_label.text = ""
            holder.profile_image.setImageDrawable(null)
            // Marked before the read returns, so a rebind meanwhile does not read again.
            model.hasLoaded = true
            FirebaseFirestore.getInstance().collection("USERS").document(model.uid).get()
                .addOnSuccessListener {
                    model.name = it.getString("name")
                    model.username = it.getString("um")
                    model.url = it.getString("u")
                    // The position is looked up again because rows may have moved or been removed
                    // since the bind; -1 means the model is no longer listed.
                    val index = dataSet.indexOf(model)
                    if (index != -1) notifyItemChanged(index)
                }
                .addOnFailureListener {
                    // Clearing the flag lets the next bind of this model try the read again.
                    model.hasLoaded = false
                }
            return
        }

        holder.follow_name.text = model.name ?: ""
        holder.follow_username.text = model.username?.let { "@$it" } ?: ""
        // The fallback initial needs a non-empty name, so a user without name or username gets
        // no avatar.
        val shownName = model.name ?: model.username
        if (!shownName.isNullOrEmpty()) {
            Utility.setProfileImage(
                holder.itemView.context,
                model.url,
                shownName,
                holder.profile_label,
                holder.profile_image,
                holder.background_image
            )
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
