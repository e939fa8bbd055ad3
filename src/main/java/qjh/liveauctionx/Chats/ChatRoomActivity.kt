/*
 * Runs the one-to-one chat screen for the user whose uid arrives in the launching Intent, pairing
 * a local Room-backed message list with Firestore documents under the USERS collection. onCreate
 * reads the extras, restores the block bar from the local blocks table, wires the toolbar, list,
 * swipe-to-reply and long-press menu, then fetches the other user's profile to refresh the cached
 * name, username, image and block flag. Sending a message writes it locally first, then adds it to
 * the other user's "C" subcollection and records the outcome on the local row. The companion
 * fields are shared by every instance of the screen.
 */
package qjh.liveauctionx.Chats

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextMenu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_chat_room.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Block.BlocksDao
import qjh.liveauctionx.BottomSheet.BottomSheetProfile
import qjh.liveauctionx.Conversation.Conversation
import qjh.liveauctionx.Conversation.ConversationDao
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import qjh.liveauctionx.Enums.EnumsConversation
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Enums.EnumsObserver
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.MessageSwipeController
import qjh.liveauctionx.R
import qjh.liveauctionx.SoundManager
import qjh.liveauctionx.SwipeControllerActions
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility


class ChatRoomActivity : AppCompatActivity(), BottomSheetProfile.BottomSheetListener {
    companion object {

        /**
         * Log tag used when the profile fetch finds no document.
         */
        var TAG = "ChatRoom"
        /**
         * Cleared in onDestroy; it lives in the companion, so the value is shared by every
         * instance of the screen.
         */
        var CURRENT_UID = ""

        val CHAT_ROOM_UID = "CHAT_ROOM_UID"
        val CHAT_ROOM_NAME = "CHAT_ROOM_NAME"
        val CHAT_ROOM_USERNAME = "CHAT_ROOM_USERNAME"
        val CHAT_ROOM_IMAGE_URL = "CHAT_ROOM_IMAGE_URL"
        val CHAT_ROOM_IS_BLOCK_BY_USER = "CHAT_ROOM_IS_BLOCK_BY_USER"
        val CHAT_ROOM_BIO = "CHAT_ROOM_BIO"
        /**
         * Whether the other user's profile lists the current user in its "b" array. It starts from
         * the Intent extra and the profile fetch can only set it to true. While it holds true,
         * sent messages stay local and nothing goes to Firestore.
         */
        var IS_BLOCK_BY_USER: WeakReference<Boolean> =  WeakReference(false)

        private const val PERMISSION_CODE = 2001
        /**
         * Request code sent with the gallery pick Intent so its result can be told apart.
         */
        private var IMAGE_PICK_CODE = 2000
    }

    /**
     * Guard that keeps a second profile bottom sheet from opening while one is showing. The
     * sheet's callback resets it to false.
     */
    var isClick : WeakReference<Boolean> =  WeakReference(false)
    var image_url :String? = null
    var bio: String? = null
    lateinit var uid: String
    lateinit var name: String
    lateinit var username: String
    /**
     * Text of the message being replied to. It is set by a swipe and cleared by closeReply, and it
     * is sent as "mr" with the next message.
     */
    var reply: String? = null
    private lateinit var chatsViewModel: ChatsViewModel
    lateinit var adapter: ChatsListAdapter
    lateinit var image_view: CircleImageView
    lateinit var conversationsDao: ConversationDao
    lateinit var blocksDao : WeakReference<BlocksDao>

    /**
     * Callback from the profile bottom sheet. Blocking shows the unblock bar, unblocking hides it,
     * and reporting opens the report dialog for that uid.
     */
    override fun onOptionClick(index: Int, uid: String) {

        if (index == BottomSheetProfile.BLOCK_USER){
            showUnblockBar()
        } else if (index == BottomSheetProfile.UN_BLOCK_USER){
            block_chat_layout.visibility = View.GONE
        } else if (index == BottomSheetProfile.REPORT){
            Utility.openReportDialog(uid, this)
        }

    }


    fun assignToolbarText() {
        chat_room_tool_bar_main
            .findViewById<TextView>(R.id.chat_room_name)?.text = name

        chat_room_tool_bar_main
            .findViewById<TextView>(R.id.chat_room_username)?.text = "@$username"


    }


    /**
     * Hides the reply preview and drops the pending reply so the next message is sent as a plain
     * message.
     */
    internal fun closeReply() {
        chat_input_bar_reply_layout.visibility = View.GONE
        reply = null
    }

    /**
     * Shows the bar that undoes a block. A tap removes the local block row on a background
     * coroutine, hides the bar, and removes this uid from the "b" array of the current user's
     * USERS document. The local and remote removals are independent, and neither waits for the
     * other.
     */
    private fun showUnblockBar(){
        block_chat_layout.visibility = View.VISIBLE
        block_chat_layout.setSafeOnClickListener {
            GlobalScope.launch{
                blocksDao.get()?.delete(uid)
            }

            block_chat_layout.visibility = View.GONE

            FirebaseFirestore.getInstance().collection("USERS")
                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                .update(mapOf(
                    "b" to FieldValue.arrayRemove(uid)
                ))

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_room)
        PreferencesUtility.init(this)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        setSupportActionBar(chat_room_tool_bar_main)

        // The uid extra is required, and the !! throws if it is absent. The name fallback matters
        // because the initial-letter avatar reads name[0].
        uid = intent.getStringExtra(CHAT_ROOM_UID)!!
        name = intent.getStringExtra(CHAT_ROOM_NAME) ?: "error"
        username = intent.getStringExtra(CHAT_ROOM_USERNAME) ?: ""
        image_url = intent.getStringExtra(CHAT_ROOM_IMAGE_URL)
        bio = intent.getStringExtra(CHAT_ROOM_BIO)
        IS_BLOCK_BY_USER =  WeakReference(intent.getBooleanExtra(CHAT_ROOM_IS_BLOCK_BY_USER, false))



        conversationsDao = ConversationRoomDatabase.getDatabase(this).conversationDao()
        blocksDao =  WeakReference(BlockRoomDatabase.getDatabase(this).blockDao())


         // The block lookup decides whether the unblock bar starts visible: no local block row for
         // this uid hides it.
         GlobalScope.launch(Dispatchers.Main){
            if (blocksDao.get()?.getBlock(uid) == null){
                block_chat_layout.visibility = View.GONE
            } else {
                showUnblockBar()
            }
        }



        image_view = chat_room_tool_bar_main
            .findViewById(R.id.chat_room_profile_image)

        assignProfilePicture()

        assignToolbarText()

        // A tap on the second toolbar opens the profile sheet for this uid. It opens only when
        // isClick is not already true.
        chat_room_tool_bar_second.setOnClickListener {

                if (isClick.get() == true)
                    return@setOnClickListener
                else
                    isClick =  WeakReference(true)

                Utility.openBottomSheetProfile(
                    uid,
                    showTop = true,
                    supportFragmentManager =WeakReference(supportFragmentManager) ,
                    callback = {
                        isClick = WeakReference(false)
                    }
                )
        }

        chat_room_tool_bar_main.findViewById<ImageView>( R.id.chat_room_back_button)
                ?.setOnClickListener { onBackPressed()}

        // stackFromEnd keeps a short conversation pinned to the bottom, the way chat lists usually
        // read.
        val llm = LinearLayoutManager(this)
        llm.stackFromEnd = true
        llm.orientation = RecyclerView.VERTICAL

        chat_recyclerView.layoutManager = llm
        chat_recyclerView.itemAnimator = DefaultItemAnimator()
        chat_recyclerView.overScrollMode = View.OVER_SCROLL_ALWAYS
        chat_recyclerView.itemAnimator = null
        adapter = ChatsListAdapter(image_url,name)
        chat_recyclerView.adapter = adapter


        // A swipe on a row offers a reply only for plain text messages (EnumsMsg.MSG). Other row
        // types, such as date separators, are ignored. The preview shows the chat partner's name
        // and the swiped text.
        val swipeController = MessageSwipeController(this, object : SwipeControllerActions {
            override fun showReplyUI(position: Int) {
                val chat = adapter.getChat(position)

                if (chat.type == EnumsMsg.MSG.type) {
                    chat_input_bar_reply_layout.visibility = View.VISIBLE
                    chat_input_bar_reply_name.text = name
                    chat_input_bar_reply_text_view.text = chat.msg
                    reply = chat.msg
                }
            }
        })


        chat_room_reply_close.setOnClickListener {
            closeReply()
        }

        val itemTouchHelper = ItemTouchHelper(swipeController)
        itemTouchHelper.attachToRecyclerView(chat_recyclerView)



        // Every insertion, whether a local send or a new Room emission, scrolls smoothly to the
        // end so the newest message stays in view.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                llm.smoothScrollToPosition(
                    chat_recyclerView, null,
                    adapter.itemCount
                )
            }
        })


        // The factory passes uid so the ViewModel's allChats is scoped to this conversation. Each
        // emission replaces the adapter list through submitList.
        val factory = MyViewModelFactory(this.application, uid)

        chatsViewModel = ViewModelProviders.of(this, factory)
            .get(ChatsViewModel::class.java)
        chatsViewModel.allChats.observe(this, Observer {
            adapter.submitList(it)
        })


        adapter.setOnItemClickListener(object : ChatsListAdapter.OnItemClickListener {
            override fun onItemClick(chat: Chats) {
                hideKeyboard()
            }
            // Long-press menu. "Copy" is offered only for text messages and puts chat.msg on the
            // clipboard. "Delete for me" is always offered and removes the row only through the
            // local ViewModel.
            override fun onItemLongClick(chat: Chats, contextMenu: ContextMenu) {




                if (chat.type == EnumsMsg.MSG.type)
                    contextMenu.add("Copy").setOnMenuItemClickListener {
                        val clipboard: ClipboardManager =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("label", chat.msg)
                        clipboard.setPrimaryClip(clip)
                        true
                    }

                contextMenu.add("Delete for me").setOnMenuItemClickListener {
                    chatsViewModel.delete(chat)
                    true
                }

            }
        })

        chat_send_button.setOnClickListener {

                val str = chat_msg_edit_text.text.toString()

                // Empty input sends nothing. The text watcher below already disables the button
                // for space-only text.
                if (str == "")
                    return@setOnClickListener

                val current = System.currentTimeMillis()

                // Only an admin account can mark the message with the stored isRecep flag; for
                // everyone else it is false.
                var isRecep = false
                if (PreferencesUtility.is_admin) {
                    isRecep = PreferencesUtility.isRecep
                }
                // The value 1 set here is the row's initial state. After the remote write it is
                // replaced through chatsViewModel.update with 2 on success or 0 on failure.
                val new_chat = Chats(
                    0L,
                    uid,
                    EnumsMsg.MSG.type,
                    true,
                    1,
                    str,
                    null,
                    null,
                    null,
                    reply,
                    null,
                    current,
                    null,
                    null,
                    EnumsObserver.INSERT.type,
                    isRecep
                )

                SoundManager(this@ChatRoomActivity).playSound(R.raw.outgoing)

                // Local conversation summary with this message as its latest text and timestamp.
                // It is inserted on the background coroutine below so the conversation list
                // reflects the send.
                val conversation = Conversation(
                    uid,
                    EnumsConversation.NORMAL.type,
                    str,
                    image_url,
                    name,
                    current,
                    false,
                    0,
                    false,
                    username = username
                )


                // If no local conversation exists yet, a CONVO entry for this uid is merged into
                // the current user's Firestore document. It carries the server timestamp, the
                // type, and whatever image, name and username are known.
                if (conversationsDao.getConversation(uid) == null) {

                    val new_conversation_hashmap =
                        mutableMapOf(
                            "ty" to EnumsConversation.NORMAL.type,
                            "t" to FieldValue.serverTimestamp(),
                            "uid" to uid
                        )

                    if (image_url != null) {
                        new_conversation_hashmap["u"] = image_url!!
                    }

                    name.let {
                        new_conversation_hashmap["name"] = it
                    }


                    username.let {
                        new_conversation_hashmap["um"] = it
                    }

                    FirebaseFirestore.getInstance().collection("USERS")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .collection("CONVO")
                        .document(uid)
                        .set(new_conversation_hashmap, SetOptions.merge())

                }


                // A date separator is added when there is no previous chat, or when at least one
                // full day (86,400,000 ms) has elapsed since the last one. The division is on
                // elapsed milliseconds, not on calendar dates. For example, 90,000,000 ms gives 1
                // and adds a separator, while a 23:00 message followed by a 01:00 message gives 0
                // and adds none.
                val addDate = if (adapter.lastChat == null){
                    true
                } else {
                    ((current - adapter.lastChat!!.time_stamp) / (1000 * 60 * 60 * 24) >= 1)
                }

                // closeReply() clears the reply, so keep it for the message sent below
                val sentReply = reply

                // The input and reply UI are cleared right away on the main thread, before the
                // background work starts.
                chat_msg_edit_text.setText("")
                closeReply()

                GlobalScope.launch {

                    conversationsDao.insert(conversation)

                    // The separator is inserted before the message. Both rows share the timestamp
                    // current, so the separator sorts just ahead of the message.
                    if (addDate) {
                        chatsViewModel.insert(
                            Chats(
                                0L,
                                uid,
                                EnumsMsg.DATE.type,
                                false,
                                -1,
                                str,
                                null,
                                null,
                                null,
                                null,
                                null,
                                current,
                                null,
                                null,
                                EnumsObserver.INSERT.type,
                                isRecep
                            )
                        )
                    }


                    // insert returns the local row id, and the Firestore callbacks use it to
                    // update that row's state.
                    val id = chatsViewModel.insert(new_chat)

                    if (IS_BLOCK_BY_USER.get() == false) {



                        val myUsername =  PreferencesUtility.username
                        val myFullName =   PreferencesUtility.profile_name


                        // The document is added to the other user's "C" subcollection, with the
                        // sender's stored username and profile name taken from preferences.
                        // Missing values are replaced by a fixed placeholder string.
                        val chatMap = mutableMapOf(
                            "m" to str,
                            "um" to (myUsername  ?: "opps error"),
                            "name" to  (myFullName  ?: "opps error"),
                            "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                            "ty" to EnumsMsg.MSG.type ,
                            "t" to FieldValue.serverTimestamp()
                        )


                        sentReply?.let {
                            chatMap["mr"] =  it
                        }


                     FirebaseFirestore.getInstance().collection("USERS") .document(uid)
                            .collection("C").add(chatMap)
                            .addOnSuccessListener {
                             chatsViewModel.update(2, EnumsObserver.UPDATE.type, id)
                        }
                            .addOnFailureListener {

                             chatsViewModel.update(0, EnumsObserver.UPDATE.type, id)

                            }

                    }

                }

        }


        // The send button starts disabled until the watcher sees non-space text. trim(' ') strips
        // only the space character, so text made only of other whitespace, such as a newline,
        // still enables it.
        enableSendButton(false)
        chat_msg_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                p0?.let {

                    if (it.toString().trim(' ') == "")
                        enableSendButton(false)
                    else
                        enableSendButton(true)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })



        // Profile refresh: one read of the other user's USERS document. Each field that differs
        // from the cached value goes into update_conversation_hashmap, which is later merged into
        // the current user's CONVO entry for this uid.
        val docRef = FirebaseFirestore.getInstance().collection("USERS")
        docRef.document(uid)
            .get()
            .addOnSuccessListener { document: DocumentSnapshot? ->


                if (document != null) {

                    val fetchUserName = document.getString("um")
                    val fetchImageUrl = document.get("u") as? String
                    val fetchFullName = document.getString("name")
                    bio = document.getString("pbio")

                    // When the other user's "b" list contains the current user's uid, that user
                    // has blocked them. The screen records this both in IS_BLOCK_BY_USER and on
                    // the local conversation row.
                    val blocks  = document["b"] as? ArrayList<*>
                    var isBlock = false

                    blocks?.let {
                        if (it.contains(FirebaseAuth.getInstance().currentUser!!.uid)) {
                            IS_BLOCK_BY_USER = WeakReference(true)
                            isBlock = true
                        }
                    }



                    val update_conversation_hashmap =
                        mutableMapOf<String, Any>()



                    // A new remote image URL replaces the cached one and reloads the avatar. If
                    // the remote document has no image but one was cached, the "u" field is
                    // deleted from the CONVO entry and the initial-letter avatar is shown.
                    if (fetchImageUrl!= null) {
                        if (fetchImageUrl != image_url) {
                            update_conversation_hashmap["u"] =
                                fetchImageUrl
                            image_url = fetchImageUrl
                            assignProfilePicture()
                        }

                        image_url = fetchImageUrl
                    } else {
                        if (image_url != null) {
                            update_conversation_hashmap["u"] =
                                FieldValue.delete()
                        }
                        image_url = null
                        assignProfilePicture()
                    }


                    // On a name change, the avatar initial and its background color are recomputed
                    // from the new first character before the name is stored.
                    if (fetchFullName != null) {
                        if (name != fetchFullName) {
                            chat_room_tool_bar_main.findViewById<TextView>(R.id.chat_room_profile_image_label)
                                ?.let{
                                    it.text = fetchFullName[0].toString().toUpperCase()
                                }
                            chat_room_tool_bar_main.findViewById<CircleImageView>(R.id.chat_room_default_profile_image)
                                .setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(fetchFullName[0]))


                            update_conversation_hashmap["name"] = fetchFullName
                        }
                        name = fetchFullName
                    }

                    if (fetchUserName != null) {
                        if (username != fetchUserName) {
                            update_conversation_hashmap["um"] = fetchUserName
                        }
                        username = fetchUserName
                    }

                    assignToolbarText()

                    // Only an existing local conversation is refreshed. Without one, the remote
                    // CONVO entry is not touched here either.
                    val conversation =
                        conversationsDao.getConversation(uid)

                    if (conversation != null) {
                        conversation.image_url = image_url
                        conversation.name = name
                        conversation.username = username
                        conversation.isBlock = isBlock

                        GlobalScope.launch {
                            conversationsDao.insert(conversation)
                        }

                        // The merge write is skipped when nothing changed, so an unchanged profile
                        // causes no Firestore write.
                        if (update_conversation_hashmap.isNotEmpty()) {
                            FirebaseFirestore.getInstance().collection("USERS")
                                .document(FirebaseAuth.getInstance().currentUser!!.uid)
                                .collection("CONVO")
                                .document(uid)
                                .set(update_conversation_hashmap, SetOptions.merge())

                        }
                    }


                } else {
                    Log.d(TAG, "No such document")
                }
            }

    }




    /**
     * Disabled state is shown by dimming the button to 54% opacity instead of hiding it.
     */
    fun enableSendButton(isEnable: Boolean){
        chat_send_button.isEnabled = isEnable

        chat_send_button.alpha = if (isEnable)
            1.0f
        else
            .54f
    }



    /**
     * Downsamples an image file in place and returns the same File. The first decode sets
     * inJustDecodeBounds, so it only fills options.outWidth and outHeight. Then scale doubles
     * while both halved dimensions stay at least 75. For example, with bounds of 1200×800: 600/400
     * gives 2, 300/200 gives 4, 150/100 gives 8, and at 75/50 the loop stops, so scale is 8. The
     * file is then decoded with that power-of-two sample size and overwritten as JPEG at quality
     * 100. Any IOException is swallowed and the file is returned as it stands.
     */
    fun reduceFile(file: File): File {

        try{

            var options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            options.inSampleSize = 6


            var inputStream = FileInputStream(file)

            var resultBitMap = BitmapFactory.decodeStream(inputStream, null, options)

            inputStream.close()

            val requestSize = 75

            var scale = 1


            while ((options.outWidth / scale) / 2 >= requestSize
                && (options.outHeight / scale) / 2 >= requestSize
            ) {
                scale *= 2
            }

            options = BitmapFactory.Options()
            options.inSampleSize = scale

            inputStream = FileInputStream(file)


            resultBitMap = BitmapFactory.decodeStream(inputStream, null, options)

            inputStream.close()

            file.createNewFile()
            val outputStream = FileOutputStream(file)

            resultBitMap?.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            outputStream.close()

        } catch (ignored: IOException) {}

        return file
    }




    /**
     * Clears the shared CURRENT_UID when this screen is destroyed.
     */
    override fun onDestroy() {

        super.onDestroy()
        CURRENT_UID = ""

    }




    /**
     * Hides the keyboard using the focused view's window token. This is called when a message row
     * is tapped.
     */
    fun hideKeyboard() {
        val view: View? = currentFocus
        val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }


    /**
     * Shows the avatar. With a URL, Glide loads it into image_view, and on failure the colored
     * initial-letter avatar is shown. The listener returns false, so Glide still handles the
     * result normally. Without a URL, the image is cleared and the fallback is built from name
     * with "@" removed.
     */
    fun assignProfilePicture() {


        if (image_url != null) {
            Glide.with(applicationContext)
                .load(image_url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
                    ): Boolean {

                        chat_room_tool_bar_main.findViewById<CircleImageView>(R.id.chat_room_default_profile_image)
                            .setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(name[0]))

                        showDefaultImage()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?, model: Any?, target: Target<Drawable>?,
                        dataSource: DataSource?, isFirstResource: Boolean): Boolean { return false }
                })
                .into(image_view)

        } else {
            image_view.setImageDrawable(null)
            chat_room_tool_bar_main.findViewById<CircleImageView>(R.id.chat_room_default_profile_image)
                .setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(name.replace("@", "")[0]))
            showDefaultImage()
        }
    }


    /**
     * The fallback label is the uppercase first character of name after any "@" is removed.
     */
    fun showDefaultImage(){
        chat_room_tool_bar_main.findViewById<TextView>(R.id.chat_room_profile_image_label)
            ?.let {
                it.text = name.replace("@","")[0].toString().toUpperCase()
                it.visibility = View.VISIBLE

            }
    }





    /**
     * Opens a picker for any image type. IMAGE_PICK_CODE tags the request so the result can be
     * matched.
     */
    private fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

}
