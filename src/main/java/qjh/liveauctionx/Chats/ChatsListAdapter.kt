/*
 * Turns a list of stored chat rows into three row layouts. getItemViewType sorts each row into
 * date, own or other, and onCreateViewHolder inflates the matching layout. One view holder class
 * looks up every view as nullable so it fits all three layouts, and onBindViewHolder fills only
 * the views the inflated layout has. Taps and context-menu requests on a row go to the single
 * listener set through setOnItemClickListener. DiffUtil matches rows by id when a new list is
 * submitted.
 */
package qjh.liveauctionx.Chats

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
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.Utility

/**
 * The rows of a private chat, oldest first: DATE rows as a centred date line, one's own messages
 * on the right with their send state, the other user's on the left with their picture (imageUrl,
 * or the coloured initial of name). A message that replies shows the quoted text above it.
 */
class ChatsListAdapter(private val imageUrl: String?, private val name: String) :
    ListAdapter<Chats, ChatsListAdapter.ChatViewHolder>(DIFF_CALLBACK) {

    interface OnItemClickListener {
        fun onItemClick(chat: Chats)
        fun onItemLongClick(chat: Chats, contextMenu: ContextMenu)
    }

    companion object {
        /**
         * These constants only link getItemViewType to onCreateViewHolder, so they need to be
         * distinct and nothing more.
         */
        private const val VIEW_TYPE_DATE = 1
        private const val VIEW_TYPE_MINE = 2
        private const val VIEW_TYPE_OTHER = 3

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Chats>() {
            // Rows count as the same item when their Room ids match, so a row whose send state
            // changes is rebound in place instead of being removed and added again.
            override fun areItemsTheSame(oldItem: Chats, newItem: Chats): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Chats, newItem: Chats): Boolean {
                // Any difference that equals reports makes DiffUtil rebind that row.
                return oldItem == newItem
            }
        }
    }

    /**
     * Null until setOnItemClickListener is called, so taps and long presses before that do
     * nothing.
     */
    private var listener: OnItemClickListener? = null

    /**
     * The newest row shown, or null while the list is empty.
     */
    val lastChat: Chats?
        get() = if (itemCount > 0) getItem(itemCount - 1) else null

    fun getChat(position: Int): Chats {
        return getItem(position)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A view missing from the inflated layout comes back null, which lets one holder class
         * serve all three layouts.
         */
        val date: TextView? = itemView.findViewById(R.id.chat_item_date)
        val msg: TextView? = itemView.findViewById(R.id.chat_item_msg)
        val time: TextView? = itemView.findViewById(R.id.chat_item_time)
        val status: TextView? = itemView.findViewById(R.id.chat_item_status)
        val replyLayout: View? = itemView.findViewById(R.id.chat_item_reply_layout)
        val replyName: TextView? = itemView.findViewById(R.id.chat_item_reply_name)
        val replyText: TextView? = itemView.findViewById(R.id.chat_item_reply_text)
        val backgroundImage: CircleImageView? = itemView.findViewById(R.id.chat_item_profile_image_background)
        val profileImage: CircleImageView? = itemView.findViewById(R.id.chat_item_profile_image)
        val profileLabel: TextView? = itemView.findViewById(R.id.chat_item_profile_image_label)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or before it is
                // laid out, so the click is dropped then.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemClick(getItem(position))
                }
            }
            // A long press opens the row's context menu, which the listener fills.
            itemView.setOnCreateContextMenuListener { contextMenu, _, _ ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener?.onItemLongClick(getItem(position), contextMenu)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val chat = getItem(position)
        return when {
            // The DATE check comes first, so a date row is never treated as a message, whatever
            // its isMine value.
            chat.type == EnumsMsg.DATE.type -> VIEW_TYPE_DATE
            chat.isMine -> VIEW_TYPE_MINE
            else -> VIEW_TYPE_OTHER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        // Any view type other than the two named ones falls to the other user's layout, which
        // covers VIEW_TYPE_OTHER.
        val layout = when (viewType) {
            VIEW_TYPE_DATE -> R.layout.chat_item_date
            VIEW_TYPE_MINE -> R.layout.chat_item_mine
            else -> R.layout.chat_item_other
        }
        return ChatViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val chat = getItem(position)
        val context = holder.itemView.context

        if (chat.type == EnumsMsg.DATE.type) {
            // A date row shows only its day, formatted in the device's default time zone; for
            // example, a time stamp of 0 ms shows as 01 Jan 1970 in UTC.
            holder.date?.text = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(chat.time_stamp))
            return
        }

        holder.msg?.text = chat.msg
        // Time of day in 12-hour form, so 14:05 shows as 2:05 PM.
        holder.time?.text = SimpleDateFormat("h:mm a", Locale.ENGLISH).format(Date(chat.time_stamp))

        // Both branches set visibility because a recycled holder may still show the reply block of
        // the row it held before.
        if (chat.reply != null) {
            holder.replyLayout?.visibility = View.VISIBLE
            holder.replyName?.text = name
            holder.replyText?.text = chat.reply
        } else {
            holder.replyLayout?.visibility = View.GONE
        }

        // Send state of one's own message: 1 (or -1) while sending, 2 once stored remotely, 0
        // when the write failed.
        holder.status?.text = when (chat.sendIndex) {
            2 -> context.getString(R.string.chats_sent)
            0 -> context.getString(R.string.chats_failed)
            else -> context.getString(R.string.chats_sending)
        }

        // The avatar is set only when the layout has all three picture views.
        if (holder.profileImage != null && holder.profileLabel != null && holder.backgroundImage != null) {
            Utility.setProfileImage(context, imageUrl, name, holder.profileLabel, holder.profileImage, holder.backgroundImage)
        }
    }
}
