/*
 * Binds each Blocks row to an item view showing name, username and profile image, plus a button
 * that toggles the user's block. At bind time the label comes from whether the uid exists in the
 * blocks table; on click the handler reads that label to choose insert or delete, then flips it.
 * dataSet is public and filled by its owner, who must send the change notifications.
 */
package qjh.liveauctionx.Block

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.Utility

class BlockAdapter: RecyclerView.Adapter<BlockAdapter.MyViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(anyModel: Any)
    }

    val dataSet = ArrayList<Blocks>()

    var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener, position: Int) {
        this.listener = listener
    }

    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val block_name = itemView.findViewById<TextView>(R.id.block_name)
        val block_username = itemView.findViewById<TextView>(R.id.block_username)
        val background_image = itemView.findViewById<CircleImageView>(R.id.block_profile_image_background)
        val profile_image = itemView.findViewById<CircleImageView>(R.id.block_profile_image)
        val profile_label = itemView.findViewById<TextView>(R.id.block_image_profile_label)
        val block_button = itemView.findViewById<MaterialButton>(R.id.block_button)
        val whole_layout = itemView.findViewById<RelativeLayout>(R.id.block_holder_layout)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.block_item, parent, false)
        return MyViewHolder(view)
    }

    /**
     * After removal, notifyItemRangeChanged makes rows from position onward rebind with their
     * shifted positions; itemCount is already the reduced size.
     */
    private fun remove(position: Int) {
        dataSet.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, itemCount)
    }

    override fun onBindViewHolder(holder: MyViewHolder, listPosition: Int) {

        val block = dataSet[listPosition]

        var context = holder.itemView.context

        holder.block_name.text = block.name
        holder.block_username.text = block.username

        // When name is null the username is passed instead, so the label still has text.
        Utility.setProfileImage(context, block.url, block.name ?: block.username, holder.profile_label, holder.profile_image, holder.background_image)
        // A recycled holder keeps the last row's label, so it is set from the blocks table.
        holder.block_button.text = if (BlockRoomDatabase.getDatabase(context).blockDao().getBlock(block.uid) == null) "Block" else "Unblock"


        holder.block_button.setSafeOnClickListener {

            // The button label tells whether this user is currently blocked
            val shouldBlock = holder.block_button.text == "Block"

            val database = BlockRoomDatabase.getDatabase(context)
            val blockDao = database.blockDao()

            if (shouldBlock) {
                // This copy shadows the bound block and leaves isAdmin at its default false.
                val block = Blocks(
                    uid = block.uid,
                    name = block.name,
                    time_stamp = block.time_stamp,
                    username = block.username,
                    url = block.url
                )
                // REPLACE means inserting a uid that already exists overwrites that row instead of
                // failing.
                blockDao.insert(block)
                holder.block_button.text = "Unblock"
            } else {
                // Only the table row is removed; dataSet keeps the entry, so the row stays listed
                // with its label set to Block.
                blockDao.delete(block.uid)
                holder.block_button.text = "Block"
            }

        }



    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
