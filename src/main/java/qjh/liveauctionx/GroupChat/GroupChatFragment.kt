/*
 * Shows and sends the group chat of a live stream, backed by the GC subcollection under the
 * broadcaster's document in the LIVE collection of Firestore. onCreateView wires the list, the
 * reply bar and the input box, then loads a page of older messages with getChats, registers a
 * snapshot listener for new ones, and posts a join notice. Pages fetched by pull-to-refresh go to
 * the top of the list, while live and own messages go to the bottom. After each live or own
 * message, removeFirstMsg drops the top row once the list holds more than maxChat rows. The reply
 * field, last_date and isLoadingChats are state shared by these paths, and the listener
 * registration lives in the companion until onDetach removes it.
 */
package qjh.liveauctionx.GroupChat

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.content.ClipData
import android.content.ClipboardManager

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import java.lang.ref.WeakReference

import kotlinx.coroutines.GlobalScope

import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.LiveStreaming.VideoActivity
import qjh.liveauctionx.LiveStreaming.VideoActivityListener
import qjh.liveauctionx.MessageSwipeController
import qjh.liveauctionx.R
import qjh.liveauctionx.SwipeControllerActions
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

/**
 * Acts as its own refresh listener: a pull on refresh_group_chat calls onRefresh, which pages in
 * older messages.
 */
class GroupChatFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener  {

    private lateinit var group_chat_recyclerView : RecyclerView

    lateinit var myContext: Context
    var listener : VideoActivityListener? = null
    private lateinit var refresh_group_chat: SwipeRefreshLayout
    /**
     * Text of the message being replied to; a swipe on a row sets it, the next sent message
     * carries it as the "mr" field, and closeReply clears it.
     */
    private  var reply : String? = null
    /**
     * Set while a profile sheet opened by openProfile is loading; the sheet's callback sets it
     * back to false.
     */
    private var isClick : WeakReference<Boolean>  = WeakReference(false)
    lateinit var adapter : WeakReference<GroupChatListAdapter>
    /**
     * Uid of the signed-in user, read once when the fragment is built; the !! makes construction
     * throw if nobody is signed in.
     */
    private val my_uid = WeakReference(FirebaseAuth.getInstance().currentUser!!.uid)
    /**
     * Paging cursor: getChats asks only for messages older than this, then moves it to the oldest
     * one received, so each refresh reaches further back.
     */
    private var last_date: Timestamp = Timestamp.now()
    /**
     * Set while a page request is in flight, so overlapping refreshes do not insert the same page
     * twice.
     */
    private var isLoadingChats = false
    var isHost = false
    private lateinit var  group_chat_input_bar_reply_layout: ConstraintLayout
    /**
     * Messages per page in getChats; maxChat is the row count above which removeFirstMsg drops the
     * top row.
     */
    private val limit = 15L
    private val maxChat = 20
    companion object {
        /**
         * Shared by every instance of this fragment; onDetach removes it and onResume registers a
         * new one only when it is null.
         */
        var groupListener: ListenerRegistration? = null
        var TAG: String = "ChatFragment"
            private set
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        myContext = context
        // PreferencesUtility supplies the profile name and username that outgoing messages carry,
        // so it is initialised before any view is built.
        PreferencesUtility.init(context)

        try {
            // A host that is not a VideoActivityListener throws here, the exception is swallowed,
            // and listener stays null, so the Pin action then does nothing.
            listener = context as VideoActivityListener?
        } catch (e: ClassCastException) {}
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // Stops the Firestore snapshot listener so no further messages reach this fragment's
        // adapter.
        groupListener?.remove()
        groupListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.activity_group_chat, container, false)
        group_chat_recyclerView = v.findViewById(R.id.group_chat_recyclerView)
        val group_chat_input_bar_reply_name : TextView = v.findViewById(R.id.group_chat_input_bar_reply_name)
        val group_chat_input_bar_reply_text_view : TextView = v.findViewById(R.id.group_chat_input_bar_reply_text_view)
        val group_chat_room_reply_close : ImageView = v.findViewById(R.id.group_chat_room_reply_close)
        val group_chat_send_button : ImageView = v.findViewById(R.id.group_chat_send_button)
        val group_chat_msg_edit_text : EditText = v.findViewById(R.id.group_chat_msg_edit_text)
        val layout : RelativeLayout = v.findViewById(R.id.recycler_group_chat_layout)
        val group_chat_input_bar_view : ConstraintLayout = v.findViewById(R.id.group_chat_input_bar_view)
        refresh_group_chat = v.findViewById(R.id.refresh_group_chat)
        group_chat_input_bar_reply_layout = v.findViewById(R.id.group_chat_input_bar_reply_layout)

        // stackFromEnd keeps the rows pinned to the bottom, so the newest message sits just above
        // the input bar.
        val lm = (LinearLayoutManager(myContext)).apply {
            stackFromEnd = true
            orientation = LinearLayoutManager.VERTICAL
        }

        group_chat_recyclerView.apply {
            layoutManager = lm
            itemAnimator = DefaultItemAnimator()
            overScrollMode = RecyclerView.OVER_SCROLL_ALWAYS
            itemAnimator = null
        }

        // Host status decides whether tapping a row opens a profile and which long-press actions
        // appear.
        isHost = VideoActivity.broadcasterFirebaseUid == FirebaseAuth.getInstance().currentUser!!.uid

        adapter = WeakReference(GroupChatListAdapter())
        group_chat_recyclerView.adapter = adapter.get()

        // Scrolls toward the end on every insertion, including pages that a refresh adds at the
        // top.
        adapter.get()?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                adapter.get()?.itemCount?.let {
                    lm.smoothScrollToPosition(group_chat_recyclerView, null, it)
                }
            }
        })

        val messageSwipeController = MessageSwipeController(myContext,
            object : SwipeControllerActions {
                override fun showReplyUI(position: Int) {
                    val item = adapter.get()?.getChat(position)
                    // Only plain messages can be replied to; the swiped row's text becomes the
                    // pending reply and is shown in the reply bar.
                    if(item != null && item.type == EnumsMsg.MSG.type){
                        group_chat_input_bar_reply_layout.visibility = View.VISIBLE
                        group_chat_input_bar_reply_name.text = item.name
                        group_chat_input_bar_reply_text_view.text = item.msg
                        reply = item.msg
                    }
                }
            })
        group_chat_room_reply_close.setOnClickListener { closeReply() }

        val itemTouchHelper = ItemTouchHelper(messageSwipeController)
        itemTouchHelper.attachToRecyclerView(group_chat_recyclerView)

        adapter.get()?.setOnItemClickListener(object: GroupChatListAdapter.OnItemClickListener{

            override fun onItemClick(chat: GroupChatModel) {
                openProfile(chat)
            }

            override fun onItemLongClick(chat: GroupChatModel, contextMenu: ContextMenu) {
                Log.d(TAG,"onItemLongClick ${chat.type}")
                // Long-press menu for plain messages: Copy for everyone, Pin for the host or an
                // admin of the hosting VideoActivity, and Profile for the host only.
                if(chat.type == EnumsMsg.MSG.type) {
                    contextMenu.add("Copy").setOnMenuItemClickListener {
                        val clipboard: ClipboardManager = myContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("label", chat.msg))
                        true
                    }
                    val isAdminUser = (activity as? VideoActivity)?.isAdmin ?: false
                    if (isHost || isAdminUser) {
                        contextMenu.add("Pin").setOnMenuItemClickListener {
                            listener?.pin(chat)
                            true
                        }
                    }
                    if (isHost)
                        contextMenu.add("Profile").setOnMenuItemClickListener {
                            openProfile(chat)
                            true
                        }
                }
            }
        })
        group_chat_send_button.setOnClickListener {
            sendText(group_chat_msg_edit_text, group_chat_input_bar_view,it)
        }
        // The keyboard's send action sends the same way as the button; other actions fall back to
        // default handling.
        group_chat_msg_edit_text.setOnEditorActionListener{v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEND -> {
                    if(v != null) {
                        sendText(group_chat_msg_edit_text, group_chat_input_bar_view, v)
                        true
                    }else false
                }
                else -> false
            }
        }
        // The button starts disabled and dimmed, as the input box is empty.
        group_chat_send_button.isEnabled = false
        activity?.runOnUiThread{
            group_chat_send_button.alpha = 0.32f
        }
        group_chat_msg_edit_text.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(string : Editable?) {
              string?.let{
                  // Only spaces are trimmed, so "  " disables the button while " a", a tab or a
                  // line break enables it.
                  if (it.toString().trim(' ') == "") {
                      activity?.runOnUiThread{
                          group_chat_send_button.alpha = 0.32f
                      }
                      group_chat_send_button.isEnabled = false
                  }else{
                      activity?.runOnUiThread{
                          group_chat_send_button.alpha = 1F
                      }
                      group_chat_send_button.isEnabled = true
                  }
              }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
        })
        // The first page and the live listener start together; the listener's query reads
        // last_date when it is built here, and a later change to last_date by getChats does not
        // alter that query.
        getChats()
        addGroupChatListener()
        refresh_group_chat.setOnRefreshListener(this)

        // A local greeting row with an empty uid, so tapping it opens no profile.
        adapter.get()?.dataSet?.add(GroupChatModel(EnumsMsg.MSG.type,"",myContext.getString(R.string.first_live_stream_msg),reply,-1,
            false,"","",System.currentTimeMillis()))
        adapter.get()?.notifyItemInserted(0)

        // Posts a join notice under the user's own name through the normal send path, so it shows
        // locally and is written to Firestore.
        autoSendText("joined the LIVE")

        return v
    }

    /**
     * Only the host can open a profile, and rows without a uid, such as the greeting, are ignored.
     */
    fun openProfile(chat : GroupChatModel){
        if(chat.uid != "" && isHost) {
            // While a sheet is still loading, another tap only shows a toast; a cleared reference
            // also counts as loading.
            if(isClick.get() ?: true){
                activity?.let {
                    Toast.makeText(it, "Loading...",Toast.LENGTH_SHORT).show()
                }
                return
            }
            isClick = WeakReference(true)
            var isAdmin = false
            (activity as? VideoActivity)?.let { activity ->
                activity.admins.let { admins ->
                    isAdmin = admins.contains(chat.uid)
                }
            }
            // Passes whether the author is a stream admin, whether the author is the current user,
            // and whether the viewer is host; the callback clears isClick.
            fragmentManager?.let{manager->
                Utility.openBottomSheetProfile(chat.uid,isAdmin,!chat.isMine,isHost,chat.isMine,WeakReference(manager)){isClick = WeakReference(false)}
            }
         }
     }

    /**
     * Sends a given text as the current user without touching the input box, otherwise the same as
     * sendText.
     */
    fun autoSendText(msg : String){
        if(msg == "") return

        val now = System.currentTimeMillis()
        // The local copy starts with send index -1 and is shown at once; the Firestore callbacks
        // later set 2 on success or 0 on failure and redraw that row.
        val chat = GroupChatModel(EnumsMsg.MSG.type,my_uid.get() ?: "",msg,reply,-1,
            true, PreferencesUtility.profile_name, PreferencesUtility.username,now)
        // A server timestamp gives every reader the same clock; getChats and the listener both
        // order by "t".
        val data : MutableMap<String, Any> = mutableMapOf("m" to msg, "name" to (PreferencesUtility.profile_name ?: "opps error"),"um" to (PreferencesUtility.username ?: "opps error"),
            "uid" to  FirebaseAuth.getInstance().currentUser!!.uid,"ty" to  EnumsMsg.MSG.type, "t" to FieldValue.serverTimestamp())
        // The reply is copied in before closeReply clears it, so it goes with this message only.
        reply?.let{data.put("mr", it)}
        closeReply()
        adapter.get()?.let{
            val index = it.itemCount
            adapter.get()?.dataSet?.add(chat)
            adapter.get()?.notifyItemInserted(index)
            FirebaseFirestore.getInstance().collection("LIVE").document(VideoActivity.broadcasterFirebaseUid!!)
                .collection("GC").add(data)
                .addOnSuccessListener {
                    GlobalScope.run {
                        chat.send_index = 2
                        // indexOf gives -1 when the row has already been trimmed, and then no
                        // redraw is requested.
                        adapter.get()?.dataSet?.indexOf(chat)?.takeIf { it != -1 }?.let { adapter.get()?.notifyItemChanged(it) }
                        // A finished send may push the list past maxChat, so one top row may be
                        // trimmed.
                        removeFirstMsg()
                    }
                }
                .addOnFailureListener {
                    GlobalScope.run {
                        chat.send_index = 0
                        adapter.get()?.dataSet?.indexOf(chat)?.takeIf { it != -1 }?.let { adapter.get()?.notifyItemChanged(it) }
                        removeFirstMsg()
                    }
                }
        }
    }

    /**
     * Clears the box, shows the message at the bottom at once, then writes it to the GC
     * subcollection of the broadcaster's LIVE document.
     */
    fun sendText(group_chat_msg_edit_text : EditText,group_chat_input_bar_view : ConstraintLayout,view : View?){
        val msg = group_chat_msg_edit_text.text.toString()
        // Only an empty string is rejected; text of spaces sent through the keyboard action still
        // goes out.
        if(msg == "") return

        val now = System.currentTimeMillis()
        val chat = GroupChatModel(EnumsMsg.MSG.type,my_uid.get() ?: "",msg,reply,-1,
            true, PreferencesUtility.profile_name, PreferencesUtility.username,now)
        // Clearing the box also fires the TextWatcher, which disables the send button.
        group_chat_msg_edit_text.setText("")
        val data : MutableMap<String, Any> = mutableMapOf("m" to msg, "name" to (PreferencesUtility.profile_name ?: "opps error"),"um" to (PreferencesUtility.username ?: "opps error"),
            "uid" to  FirebaseAuth.getInstance().currentUser!!.uid,"ty" to  EnumsMsg.MSG.type, "t" to FieldValue.serverTimestamp())
        reply?.let{data.put("mr", it)}
        closeReply()
        adapter.get()?.let{
            // The new row's position is the item count before the add; the send callbacks look the
            // row up again, as rows before it may be added or dropped meanwhile.
            val index = it.itemCount
            adapter.get()?.dataSet?.add(chat)
            adapter.get()?.notifyItemInserted(index)
            FirebaseFirestore.getInstance().collection("LIVE").document(VideoActivity.broadcasterFirebaseUid!!)
                .collection("GC").add(data)
                .addOnSuccessListener {
                    GlobalScope.run {
                        chat.send_index = 2
                        adapter.get()?.dataSet?.indexOf(chat)?.takeIf { it != -1 }?.let { adapter.get()?.notifyItemChanged(it) }
                        removeFirstMsg()
                    }
                }
                .addOnFailureListener {
                    GlobalScope.run {
                        chat.send_index = 0
                        adapter.get()?.dataSet?.indexOf(chat)?.takeIf { it != -1 }?.let { adapter.get()?.notifyItemChanged(it) }
                        removeFirstMsg()
                    }
                }
        }
    }

    override fun onRefresh() {
    getChats()
        Log.d(TAG, "On refresh")
    }

    private fun getChats() {
        if(isLoadingChats) return
        isLoadingChats = true
        // With no broadcaster uid nothing is fetched and the flag is reset at once, so a later
        // refresh can try again.
        VideoActivity.broadcasterFirebaseUid?.let{
            FirebaseFirestore.getInstance().collection("LIVE").document(it)
                .collection("GC")
                .whereLessThan("t", last_date)
                .orderBy("t", Query.Direction.DESCENDING)
                .limit(limit)
                .get()
                .addOnSuccessListener { snapshot ->
                    // Older messages go above the rows shown, the oldest at the top.
                    for (document in snapshot.documents) {
                        insertMessage(document, top = true)
                    }
                    if(snapshot.documents.size == 0) return@addOnSuccessListener

                    if(snapshot.documents.size != 0) {
                        // The documents arrive newest first, so the last one is the oldest; for a
                        // page spanning times 100 down to 86, last_date becomes 86 and the next
                        // refresh asks for times below 86.
                        last_date = snapshot.documents.last()?.getTimestamp("t") ?: Timestamp.now()
                    }
                }
                .addOnCompleteListener {
                    // Runs on success and on failure, so a failed request does not leave the flag
                    // set or the spinner running.
                    isLoadingChats = false
                    refresh_group_chat.isRefreshing = false
                }
        } ?: let{ isLoadingChats = false}
    }

    /**
     * The manage flag requests a trim afterwards; only the live listener sets it.
     */
    private fun insertMessage(doc : DocumentSnapshot, manage : Boolean = false, top : Boolean = false){
        // Missing fields get fallbacks so a partial document still makes a row; a missing type
        // counts as a plain message.
        val type = doc.getLong("ty")?.toInt() ?: EnumsMsg.MSG.type
        val date = doc.getTimestamp("t") ?: Timestamp.now()
        val name = doc.getString("name") ?: "opps error"
        val username = doc.getString("um") ?:  "opps error"
        val text = doc.getString("m") ?: ""
        val reply = doc.getString("mr")
        val uid = doc.getString("uid") ?: ""
        // Rows from others get -1; the user's own stored messages get 2, the value a successful
        // send sets.
        val send_index = if(uid != (my_uid.get() ?: "")) -1 else 2
        val chat = if(type == EnumsMsg.MSG.type){
            // The time becomes milliseconds: 12 seconds and 345 000 000 nanoseconds give 12 000 +
            // 345 = 12 345.
            GroupChatModel(type,uid,text,reply,send_index,
                uid == (my_uid.get() ?: ""), name, username, date.seconds * 1000 + date.nanoseconds / 1_000_000)
        }
        else {
            // Types other than plain messages show a placeholder instead of their content.
            GroupChatModel(type,uid, "Not supported - please update",reply, send_index,
                uid == (my_uid.get() ?: ""), name, username, date.seconds * 1000 + date.nanoseconds / 1_000_000)
        }
        // A missing adapter gives position 0.
        val at = if (top) 0 else adapter.get()?.dataSet?.size ?: 0
        adapter.get()?.dataSet?.add(at, chat)
        adapter.get()?.notifyItemInserted(at)
        if(manage) removeFirstMsg()
    }

    /**
     * Removes only the oldest row, once per call, and only above maxChat rows: 21 rows become 20,
     * and 20 stay as they are.
     */
    fun removeFirstMsg(){
        val size = adapter.get()?.dataSet?.size ?: 0
        if(size > maxChat) {
            adapter.get()?.dataSet?.removeAt(0)
            adapter.get()?.notifyItemRemoved(0)
        }
    }

    /**
     * Listens for messages at or after last_date in time order; the first snapshot reports every
     * matching stored document as ADDED, later ones only changes.
     */
    private fun addGroupChatListener() {
        groupListener = FirebaseFirestore.getInstance().collection("LIVE").document(VideoActivity.broadcasterFirebaseUid!!)
            .collection("GC")
            .whereGreaterThanOrEqualTo("t", last_date)
            .orderBy("t", Query.Direction.ASCENDING)
            .addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    // On an error the event is logged and skipped, and the registration stays in
                    // groupListener.
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        return
                    }

                    for (dc in snapshot!!.getDocumentChanges()) {
                        when (dc.type) {
                            DocumentChange.Type.ADDED ->{
                                Log.w(TAG, "insert msg" )
                                // Own messages are skipped because sendText/autoSendText already
                                // appended a local copy; without this check every sent message
                                // would show twice.
                                if(dc.document.getString("uid") ?: "" != my_uid.get() ?: "") {
                                    insertMessage(dc.document, true)
                                }
                            }
                            // Edits and deletions are only logged; rows already shown are neither
                            // updated nor removed.
                            DocumentChange.Type.MODIFIED -> Log.d(TAG, "Modified document: " + dc.document.data)
                            DocumentChange.Type.REMOVED ->Log.d(TAG, "Removed document: " + dc.document.data)
                        }
                    }
                }
            })
    }
    override fun onResume() {
        super.onResume()
        // The null check keeps onResume from registering a second listener after onCreateView has
        // made one.
        if(groupListener == null) {
            addGroupChatListener()
        }
    }

    /**
     * Both send paths call this after copying the reply into the outgoing data.
     */
    private fun closeReply(){
        group_chat_input_bar_reply_layout.visibility = View.GONE
        reply = null
    }
}
