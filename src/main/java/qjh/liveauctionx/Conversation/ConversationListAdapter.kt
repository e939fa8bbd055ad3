/*
 * Shows the stored conversations in a single row layout. A submitted list is compared by uid and
 * by equality. Each holder looks up its views once, and onBindViewHolder fills them from the
 * Conversation at that position. The picture goes through Utility.setProfileImage with the image
 * URL and name. One listener, set with setOnItemClickListener, receives taps and context-menu
 * requests.
 */
package qjh.liveauctionx.Conversation

import android.text.format.DateUtils
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.Utility

/**
 * One row per conversation: the other user's picture (or coloured initial), name, @username, the
 * latest message, its time (the hour today, the day before that) and the unread count, hidden at 0.
 * A tap reaches onItemClick; a long press opens a context menu that onItemLongClick fills.
 */
class ConversationListAdapter :
    ListAdapter<Conversation, ConversationListAdapter.ConversationViewHolder>(DIFF_CALLBACK) {

    interface OnItemClickListener {
        fun onItemClick(current: Conversation)
        fun onItemLongClick(current: Conversation, contextMenu: ContextMenu)
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Conversation>() {
            // A conversation is keyed by the other user's uid, so a new message for the same uid
            // updates its row instead of adding one.
            override fun areItemsTheSame(oldItem: Conversation, newItem: Conversation): Boolean {
                return oldItem.uid == newItem.uid
            }

            override fun areContentsTheSame(oldItem: Conversation, newItem: Conversation): Boolean {
                return oldItem == newItem
            }
        }
    }

    /**
     * Null until set, so clicks before then do nothing.
     */
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    inner class ConversationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val backgroundImage: CircleImageView = itemView.findViewById(R.id.conversation_item_profile_image_background)
        val profileImage: CircleImageView = itemView.findViewById(R.id.conversation_item_profile_image)
        val profileLabel: TextView = itemView.findViewById(R.id.conversation_item_profile_image_label)
        val name: TextView = itemView.findViewById(R.id.conversation_item_name)
        val username: TextView = itemView.findViewById(R.id.conversation_item_username)
        val latestMessage: TextView = itemView.findViewById(R.id.conversation_item_latest_message)
        val time: TextView = itemView.findViewById(R.id.conversation_item_time)
        val unread: TextView = itemView.findViewById(R.id.conversation_item_unread)

        init {
            itemView.setOnClickListener {
                // NO_POSITION means the row is being removed or is not yet laid out, so the tap is
                // dropped.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemClick(getItem(position))
                }
            }
            itemView.setOnCreateContextMenuListener { contextMenu, _, _ ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemLongClick(getItem(position), contextMenu)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.conversation_item, parent, false)
        return ConversationViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val current = getItem(position)
        val context = holder.itemView.context

        holder.name.text = current.name
        holder.username.text = context.getString(R.string.chats_username_format, current.username)
        // This sets an empty string rather than skipping the assignment, so a recycled row does
        // not keep another conversation's message.
        holder.latestMessage.text = current.latest_msg ?: ""

        // The time of day for a time stamp from today in the device's time zone, otherwise day and
        // month with no year.
        val pattern = if (DateUtils.isToday(current.time_stamp)) "h:mm a" else "dd MMM"
        holder.time.text = SimpleDateFormat(pattern, Locale.ENGLISH).format(Date(current.time_stamp))

        // Both branches set visibility because a recycled holder may keep the badge of its
        // previous row. A count of 0 or below hides the badge.
        if (current.notification > 0) {
            holder.unread.text = current.notification.toString()
            holder.unread.visibility = View.VISIBLE
        } else {
            holder.unread.visibility = View.GONE
        }

        // This runs on every bind, so a recycled row's picture is always replaced.
        Utility.setProfileImage(context, current.image_url, current.name, holder.profileLabel, holder.profileImage, holder.backgroundImage)
    }
}
