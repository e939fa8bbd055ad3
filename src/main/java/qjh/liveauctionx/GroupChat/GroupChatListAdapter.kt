package qjh.liveauctionx.GroupChat

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import qjh.liveauctionx.R

/**
 * Rows of the live group chat: the sender's name, the message, the quoted message it replies to
 * and, on one's own messages, the send state (-1 sending, 2 sent, 0 failed). The fragment fills
 * dataSet and notifies the changes itself.
 */
class GroupChatListAdapter : RecyclerView.Adapter<GroupChatListAdapter.ChatHolder>() {

    val dataSet: ArrayList<GroupChatModel> = arrayListOf()
    private var listener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(chat: GroupChatModel)
        fun onItemLongClick(chat: GroupChatModel, contextMenu: ContextMenu)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun getChat(position: Int): GroupChatModel? {
        return dataSet.getOrNull(position)
    }

    inner class ChatHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val name: TextView = view.findViewById(R.id.group_chat_item_name)
        internal val message: TextView = view.findViewById(R.id.group_chat_item_message)
        internal val replyLayout: LinearLayout = view.findViewById(R.id.group_chat_item_reply_layout)
        internal val replyText: TextView = view.findViewById(R.id.group_chat_item_reply_text)
        internal val sendState: TextView = view.findViewById(R.id.group_chat_item_send_state)

        init {
            view.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed.
                getChat(adapterPosition)?.let { chat -> listener?.onItemClick(chat) }
            }
            // The listener fills the menu; a row whose menu stays empty shows nothing.
            view.setOnCreateContextMenuListener { contextMenu, _, _ ->
                getChat(adapterPosition)?.let { chat -> listener?.onItemLongClick(chat, contextMenu) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatHolder {
        return ChatHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_chat_item, parent, false))
    }

    override fun onBindViewHolder(holder: ChatHolder, position: Int) {
        val chat = dataSet[position]

        // The intro row has no sender, so its name line is hidden.
        val name = chat.name ?: chat.username
        if (name.isNullOrEmpty()) {
            holder.name.visibility = View.GONE
        } else {
            holder.name.visibility = View.VISIBLE
            holder.name.text = name
        }
        holder.message.text = chat.msg

        if (chat.reply != null) {
            holder.replyLayout.visibility = View.VISIBLE
            holder.replyText.text = chat.reply
        } else {
            holder.replyLayout.visibility = View.GONE
        }

        if (chat.isMine) {
            holder.sendState.visibility = View.VISIBLE
            holder.sendState.setText(
                when (chat.send_index) {
                    2 -> R.string.group_chat_sent
                    0 -> R.string.group_chat_not_sent
                    else -> R.string.group_chat_sending
                }
            )
        } else {
            holder.sendState.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }
}
