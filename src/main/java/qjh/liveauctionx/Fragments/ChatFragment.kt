/*
 * Shows the user's chat conversations in a list fed by a ConversationViewModel and lets the user
 * open, delete or clear each one. onAttach stores a weak context reference and the host listener,
 * and onCreateView uses both. onCreateView inflates the layout once, connects the adapter to the
 * observed conversation list and registers the click handlers. A tap zeroes the unread count and
 * starts ChatRoomActivity. A long press offers Delete and Clear, each confirmed in a dialog and
 * run on a background coroutine against the local chat DAO, the view model and, for Delete,
 * Firestore.
 */
package qjh.liveauctionx.Fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.shreyaspatil.MaterialDialog.AbstractDialog
import com.shreyaspatil.MaterialDialog.MaterialDialog
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_conversation.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import qjh.liveauctionx.Chats.ChatRoomActivity
import qjh.liveauctionx.Chats.ChatsRoomDatabase
import qjh.liveauctionx.Conversation.Conversation
import qjh.liveauctionx.Conversation.ConversationListAdapter
import qjh.liveauctionx.Conversation.ConversationViewModel
import qjh.liveauctionx.MainActivity
import qjh.liveauctionx.MainActivityListener
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

class ChatFragment : Fragment() {

    /**
     * Keeps the inflated view between onCreateView calls, so the same hierarchy is returned when
     * the fragment's view is built again.
     */
    private var v: View? = null
    private lateinit var myContext: WeakReference<Context>
    private var listener: MainActivityListener? = null
    private lateinit var conversationViewModel: WeakReference<ConversationViewModel>

    companion object {
        val TAG = "ChatFragment"
        fun newInstance(): ChatFragment {
            return ChatFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        myContext = WeakReference(context)
        // The context parameter is still in scope here and holds the context strongly, so get()
        // cannot return null at this point.
        PreferencesUtility.init(myContext.get()!!)
        try {
            // If the host does not implement MainActivityListener, the cast throws and the
            // exception is swallowed, so listener stays null and item clicks use
            // MainActivity.updateNav instead.
            listener = context as MainActivityListener?
        }catch (e: ClassCastException){

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuse the already inflated view, detaching it from its previous parent
        if (v != null) {
            val parent = v!!.parent as? ViewGroup
            parent?.removeView(v)
            return v
        }

        v = inflater.inflate(R.layout.activity_conversation, container, false)

        // If the weak reference has been cleared, the inflated view is returned before the list,
        // adapter and observers are set up.
        val myContext = this.myContext.get() ?: return v
        val chatRecyclerView = v!!.conversation_recyclerView
        val info = v!!.conversation_info

        val dao = ChatsRoomDatabase.getDatabase(myContext).chatsDao()



        setHasOptionsMenu(true)

        // Later assignments replace earlier ones, so the list ends up with a DefaultItemAnimator,
        // overscroll always enabled and a LinearLayoutManager.
        with(chatRecyclerView) {
            itemAnimator = DefaultItemAnimator()
            overScrollMode = View.OVER_SCROLL_ALWAYS
            itemAnimator = null
            layoutManager = LinearLayoutManager(myContext)
            itemAnimator = DefaultItemAnimator()
            overScrollMode = View.OVER_SCROLL_ALWAYS
        }


        val adapter = ConversationListAdapter()
        chatRecyclerView.adapter = adapter
        chatRecyclerView.setHasFixedSize(true)

        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes.
        conversationViewModel = WeakReference(ViewModelProviders.of(this).get(ConversationViewModel::class.java))

        conversationViewModel.get()?.allConversation?.observe(this, Observer { conversations ->
            info.visibility = if (conversations.size != 0) View.GONE else View.VISIBLE
            adapter.submitList(conversations)
        })

        adapter.setOnItemClickListener(object : ConversationListAdapter.OnItemClickListener {
            override fun onItemClick(current: Conversation) {
                // Passes the negated unread count, so a conversation with 4 unread messages lowers
                // the navigation badge by 4. The static MainActivity.updateNav is used when
                // listener is null.
                listener?.updateMainNav(-current.notification)
                        ?: MainActivity.updateNav(-current.notification)



                // The reset runs in GlobalScope, so it is not cancelled if the fragment goes away
                // before it finishes.
                GlobalScope.launch {
                    conversationViewModel.get()?.resetNotification(current.uid)
                }
                // Sets the static CURRENT_UID before the activity starts, alongside the extras
                // that carry the conversation's fields.
                ChatRoomActivity.CURRENT_UID = current.uid
                val intent = Intent(myContext, ChatRoomActivity::class.java)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_UID, current.uid)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_NAME, current.name)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_USERNAME, current.username)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_IMAGE_URL, current.image_url)
                intent.putExtra(ChatRoomActivity.CHAT_ROOM_IS_BLOCK_BY_USER, current.isBlock)
                startActivity(intent)
            }

            override fun onItemLongClick(current: Conversation, contextMenu: ContextMenu) {
                contextMenu.add("Delete").setOnMenuItemClickListener {
                    // If the fragment is no longer attached to an activity, no dialog is shown,
                    // but the click is still reported as handled.
                    val mcontext = activity ?: return@setOnMenuItemClickListener true
                    val dialog = WeakReference(MaterialDialog.Builder(mcontext))
                    dialog.get()?.setTitle("Are you sure?")
                    dialog.get()?.setMessage("Conversation will be deleted forever.")
                    dialog.get()?.setPositiveButton("Delete", AbstractDialog.OnClickListener { di, _ ->
                        GlobalScope.launch {
                            // Deletes the local messages first, then the conversation row, then
                            // the user's CONVO document. The Firestore delete() task is not
                            // awaited, so the dialog closes without waiting for the server.
                            dao.clear(current.uid)
                            conversationViewModel.get()?.delete(current)

                            FirebaseFirestore
                                    .getInstance().collection("USERS")
                                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                    .collection("CONVO")
                                    .document(current.uid)
                                    .delete()
                            // The coroutine runs off the main thread, so it switches to
                            // Dispatchers.Main before touching the dialog.
                            withContext(Dispatchers.Main) { di.dismiss() }
                        }
                    })
                    dialog.get()?.setNegativeButton("Cancel", AbstractDialog.OnClickListener { di, _ ->
                        di.dismiss()
                    })
                    dialog.get()?.build()?.show()
                    return@setOnMenuItemClickListener true
                }
                // Clear keeps the conversation entry. It zeroes the unread count, removes the
                // latest message and deletes the local messages, and it does not touch Firestore.
                contextMenu.add("Clear").setOnMenuItemClickListener {
                    val mcontext = activity ?: return@setOnMenuItemClickListener true
                    val dialog = WeakReference(MaterialDialog.Builder(mcontext))
                    dialog.get()?.setTitle("Are you sure?")
                    dialog.get()?.setMessage("Chat history will be deleted forever.")
                    dialog.get()?.setPositiveButton("Delete", AbstractDialog.OnClickListener { di, _ ->
                        GlobalScope.launch {
                            conversationViewModel.get()?.resetNotification(current.uid)
                            conversationViewModel.get()?.clearLatestMessage(current.uid)
                            dao.clear(current.uid)
                            withContext(Dispatchers.Main) { di.dismiss() }
                        }
                    })
                    dialog.get()?.setNegativeButton("Cancel", AbstractDialog.OnClickListener { di, _ ->
                        di.dismiss()
                    })
                    dialog.get()?.build()?.show()
                    return@setOnMenuItemClickListener true
                }
            }
        })
        return v
    }


}
