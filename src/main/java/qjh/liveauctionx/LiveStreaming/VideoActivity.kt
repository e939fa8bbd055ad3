/*
 * Runs one live-stream room screen for either the broadcaster or a viewer. It joins an Agora
 * live-broadcasting channel, shows the local camera, and mirrors room state kept in Firestore. Two
 * snapshot listeners drive most of the UI. One watches the host's LIVE/<uid>/INFO documents for
 * the view count, pinned message, admin list and emoji counters. The other watches HANG records
 * for the host, which open, settle or fail the gift payment sheet and play the celebration. Button
 * handlers write to those same documents, so a tap reaches every client, the sender included,
 * through the listeners rather than by changing views directly. The companion object holds state
 * shared across instances: the host uid, both listener registrations and a weak reference to the
 * live activity. The host uid must be set before onCreate runs.
 */
package qjh.liveauctionx.LiveStreaming

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.shreyaspatil.MaterialDialog.AbstractDialog
import com.shreyaspatil.MaterialDialog.MaterialDialog
import com.shreyaspatil.MaterialDialog.interfaces.DialogInterface

import de.hdodenhof.circleimageview.CircleImageView

import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.mediaio.AgoraBufferedCamera2
import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration

import java.lang.ref.WeakReference

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

import qjh.liveauctionx.BottomSheet.BottomSheetPaying
import qjh.liveauctionx.BottomSheet.BottomSheetProfile
import qjh.liveauctionx.Enums.EnumsLivestreamPayment
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.GroupChat.EmojiAnimation.Direction
import qjh.liveauctionx.GroupChat.EmojiAnimation.ZeroGravityAnimation
import qjh.liveauctionx.GroupChat.GroupChatFragment
import qjh.liveauctionx.GroupChat.GroupChatModel
import qjh.liveauctionx.GroupChat.KeyboardHeightObserver
import qjh.liveauctionx.GroupChat.KeyboardHeightProvider
import qjh.liveauctionx.LiveStreaming.Audience.AudienceFrag
import qjh.liveauctionx.MyBounceInterpolator
import qjh.liveauctionx.R
import qjh.liveauctionx.R.id
import qjh.liveauctionx.Schedule.ScheduleActivity
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility
import qjh.liveauctionx.Utility.UtilityLiveStream

class VideoActivity : AppCompatActivity(), VideoActivityListener, KeyboardHeightObserver, BottomSheetProfile.BottomSheetListener, BottomSheetPaying.BottomSheetListener, AudienceFrag.AudFragListener {
    /**
     * Opens the profile bottom sheet for a tapped user, passing whether that uid is in the admins
     * list and whether it is the signed-in user. The completion callback clears the loading flag
     * again.
     */
    override fun onClickProfile(uid: String) {
        // Acts as a re-entry guard so repeated taps don't stack sheets. A cleared weak reference
        // counts as loading, so the tap is ignored in that case too.
        if (isLoadingProfile.get() ?: true) {
            return
        }
        // The flag is set before the sheet opens and reset only by the callback, so a second tap
        // while the sheet loads returns early.
        isLoadingProfile = WeakReference(true)
        val myUID = FirebaseAuth.getInstance().currentUser!!.uid
        Utility.openBottomSheetProfile(uid, admins.contains(uid), true, false, uid == myUID, WeakReference(supportFragmentManager)) { isLoadingProfile = WeakReference(false) }
    }

    override fun pin(chat_model: GroupChatModel) {
        val chat_msg: String = (chat_model.name ?: "") + " [@" + (chat_model.username ?: "") + "]: " + chat_model.msg
        showPin(chat_msg)
        // The merge write to INFO/pin reaches other clients as a change to the "pin" document,
        // which the reaction listener passes to showPin.
        FirebaseFirestore.getInstance().collection("LIVE").document(broadcasterFirebaseUid!!).collection("INFO").document("pin").set(mapOf("m" to chat_msg), SetOptions.merge())
        return
    }

    /*======
*
* stream video
*
.==========*/

    private var mChannelName: String? = null
    /**
     * Created in initEngine and released by endCall or onDestroy. Every other call goes through ?.
     * so that nothing happens once it is null.
     */
    internal var mRtcEngine: RtcEngine? = null
    private var hostName: String? = null
    private var hostUsername: String? = null
    var isAdmin: Boolean = false
    private var profile_url: String? = null
    private var hostUrl: String? = null
    private var connect_id: String? = null
    private var short_link: String? = null
    private var roomName: String? = null
    private var isVideoMuted = false
    private var isAudioMuted = false
    /**
     * Read from the intent in onCreate, with audience as the default. Any value other than
     * audience is treated as a host with admin rights throughout this class.
     */
    internal var role: Int? = null

    /**
     * Used both as the uid when joining the channel and as the uid of the local VideoCanvas.
     */
    private var mBigUserId = 0
    /**
     * Toggled by setFocus and decides whether the chat input bar is shown and focused.
     */
    internal var isChatClick: Boolean = false
    var triggerClick: Boolean = false
    /**
     * Debounce flag for flyEmojiFirebase: it is set on a send and cleared 500 ms later.
     */
    var isEmojiClick: Boolean = false
    /**
     * Only a broadcaster fills this list, from the INFO/a document, and onClickProfile reads it to
     * flag admins.
     */
    var admins: ArrayList<String> = ArrayList()
    /**
     * Unread chat badge count. notification raises it and buttonChat resets it to zero.
     */
    var chatNotification: Int = 0
    /**
     * Marks that the reaction listener's first snapshot has been handled, after which only
     * document changes are processed.
     */
    var listen_once: Boolean = false

    /*
    *
    * tool ui
    *
    * */
    internal var mSelfView: LinearLayout? = null

    /**
     * Passed as the on/off switch to setBeautyEffectOptions, and flipped by buttonBeauty.
     */
    private var isBeauty = true
    var isFront = true
    var source: AgoraBufferedCamera2? = null
    private var soundEffectOpen = false
    /**
     * Holds the open payment sheet so the HANG listener can dismiss it or hand it a client secret.
     */
    var bottomSheet: WeakReference<BottomSheetPaying>? = null
    private var isMusicOff: Boolean = false

    internal lateinit var keyboardHeightProvider: WeakReference<KeyboardHeightProvider>
    /**
     * Height of the navigation bar in pixels, taken from the y of getNavigationBarSize in
     * onCreate.
     */
    var navigationBarSize: Int = 0


    /**
     * Registers every new instance so the companion's kick and notification can reach the current
     * screen. onDestroy clears it.
     */
    init {
        instance = WeakReference(this)
    }

    /**
     * Applies fixed levels: smoothness 0.8, lightening 0.5 and redness 0.5. isBeauty decides
     * whether the effect is on at all.
     */
    fun setBeauty() {
        val beautyOptions = BeautyOptions()
        beautyOptions.smoothnessLevel = 0.8f
        beautyOptions.lighteningLevel = 0.5f
        beautyOptions.rednessLevel = 0.5f
        mRtcEngine?.setBeautyEffectOptions(isBeauty, beautyOptions)
    }

    /**
     * Called by KeyboardHeightProvider while this activity is its observer, which lasts from
     * onResume until onPause.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        val orientation = if (orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape"
        Log.d(TAG, "onKeyboardHeightChanged in pixels: $height $orientation")
        val runnable: Runnable?
        if (height == 0) {
            // A height of 0 means the keyboard is closed, so the tap-catching detect view is
            // removed. Any other height shows it so a tap outside the keyboard reaches hideChat.
            findViewById<View>(id.detect_view).visibility = View.GONE
            runnable = KeyboardHeightRunnable(this, height)
        } else {
            findViewById<View>(id.detect_view).visibility = View.VISIBLE
            runnable = KeyboardHeightRunnable(this, height)
        }
        // The provider may report from another thread, and the view work has to happen on the UI
        // thread.
        runOnUiThread(runnable)
    }

    /**
     * Receives Agora engine callbacks. It is handed to RtcEngine.create in initEngine, so it must
     * exist before that call.
     */
    internal var mRtcEngineEventHandler: IRtcEngineEventHandler = RtcEngineEventHandler(this)

    /**
     * Hides the soft keyboard attached to the given view's window and does nothing if the input
     * service is missing.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Toggles the chat input bar. When opening, it focuses the message field and asks for the
     * keyboard; when closing, it only clears focus, and hideKeyboard hides the keyboard.
     */
    fun setFocus() {
        isChatClick = !isChatClick

        runOnUiThread { findViewById<ConstraintLayout>(R.id.group_chat_input_bar_view).visibility = if (isChatClick) View.VISIBLE else View.GONE }

        if (isChatClick) {
            findViewById<EditText>(R.id.group_chat_msg_edit_text).requestFocus()
            (applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(findViewById<EditText>(R.id.group_chat_msg_edit_text), InputMethodManager.SHOW_IMPLICIT)
        } else {
            findViewById<EditText>(R.id.group_chat_msg_edit_text).clearFocus()
        }

    }

    /**
     * Bound to the detect view, which is visible only while the keyboard is open, so tapping the
     * video area closes the keyboard.
     */
    fun hideChat(view: View?) {
        if (view != null) {
            hideKeyboard(view)
        }
    }

    /**
     * Order matters here. The layout must be set before the findViewById calls, and mSelfView must
     * be assigned before initEngine adds the camera view to it. addListeners runs last and needs
     * broadcasterFirebaseUid to be set already.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video)

        // share preference
        PreferencesUtility.init(this)

        // Only the vertical size of the navigation bar is kept.
        navigationBarSize = UtilityLiveStream.getNavigationBarSize(this).y

        findViewById<View>(R.id.detect_view)?.setOnClickListener { view -> hideChat(view) }

        // keyboard height provider
        keyboardHeightProvider = WeakReference(KeyboardHeightProvider(this))


        // The extras are read before the role branch below, which relies on role and connect_id.
        mChannelName = intent.getStringExtra(CHANNEL)
        hostName = intent.getStringExtra(NAME)
        hostUsername = intent.getStringExtra(USERNAME)
        isAdmin = intent.getBooleanExtra(IS_ADMIN, false)
        hostUrl = intent.getStringExtra(HOST_URL)
        connect_id = intent.getStringExtra(CONNECT_ID)
        short_link = intent.getStringExtra(SHORT_LINK)
        roomName = intent.getStringExtra(ROOM_NAME)
        profile_url = intent.getStringExtra(PROFILE_URL)
        role = intent.getIntExtra(ROLE, Constants.CLIENT_ROLE_AUDIENCE)

        // chat bubble
        findViewById<ImageView>(R.id.live_chat_bubble)?.setSafeOnClickListener {
            // Opening chat first collapses the host tools so the input bar has room, then toggles
            // the chat focus.
            hideAll = true
            hideAllTools()
            setFocus()
        }


        // stay scroll video name
        findViewById<TextView>(id.channel_name_text_view).isSelected = true
        // Falls back to the channel name when no room name was passed.
        findViewById<TextView>(id.channel_name_text_view).text = roomName ?: mChannelName


        // if profile_url not null get image into profile image
        if (profile_url != null) {
            // Glide loads the host image asynchronously into the round profile view. Without a
            // URL, the layout's default image stays.
            Glide.with(this)
                    .load(profile_url)
                    .into(findViewById<CircleImageView>(id.host_profile_image))
        }

        // open full img profile
        findViewById<RelativeLayout>(R.id.profile_layout).setSafeOnClickListener(profileLayoutClick(this))


        mSelfView = findViewById(R.id.self_container)
        // Tapping the video closes the keyboard and collapses the host tools.
        mSelfView!!.setOnClickListener { view ->
            hideKeyboard(view)
            hideAll = true
            hideAllTools()
        }
        findViewById<ConstraintLayout>(R.id.activitylayout).post(LayoutPostRunnable(this))

        // Host branch: the sound-effect and control panel are shown, and the gift and report
        // buttons are hidden. The audience branch does the reverse, and its gift button appears
        // only when a connect id was passed.
        if (role == null || role != Constants.CLIENT_ROLE_AUDIENCE) {
            isAdmin = true
            // set sound effect, make it visible and enable
            findViewById<ImageButton>(id.sound_effect_button)?.visibility = View.VISIBLE

            // set payment button, make it invisible and disable
            findViewById<LottieAnimationView>(id.gift_button)?.visibility = View.INVISIBLE

            // set report button, make it invisible and disable
            findViewById<ImageButton>(id.report_button)?.visibility = View.INVISIBLE

            // set control panel visible and enable
            findViewById<LinearLayout>(id.control_panel)?.visibility = View.VISIBLE
        } else {
            // hide sound effect button
            findViewById<ImageButton>(id.sound_effect_button)?.visibility = View.INVISIBLE

            // payment button only when a connect id exists
            findViewById<LottieAnimationView>(id.gift_button)?.visibility = if (connect_id == null) View.GONE else View.VISIBLE

            // show report button
            findViewById<ImageButton>(id.report_button)?.visibility = View.VISIBLE

            // hide tool toggle and control panel
            findViewById<ImageButton>(id.hide_open_container)?.visibility = View.INVISIBLE
            findViewById<LinearLayout>(id.control_panel)?.visibility = View.INVISIBLE

            /*************************************************
             * G I F T   B U T T O N
             */
            findViewById<LottieAnimationView>(id.gift_button).setSafeOnClickListener {
                // Copied into a local val so the null check holds inside the lambda.
                val connectId = connect_id
                if (connectId != null) {
                    // The sheet is not cancelable, so it closes through checkHangFlowerType's
                    // dismiss on a PAID or FAIL record for this user, or from within the sheet.
                    broadcasterFirebaseUid!!.let {
                        bottomSheet = WeakReference(BottomSheetPaying(it, hostUrl, hostName, hostUsername, connectId))
                        bottomSheet?.get()?.isCancelable = false
                        bottomSheet?.get()?.show(supportFragmentManager, "BottomSheetPaying")
                    }
                    return@setSafeOnClickListener
                }
                Toast.makeText(this@VideoActivity, "error", Toast.LENGTH_LONG).show()
            }
        }

        /**********************************
         * R E P O R T   B U T T O N
         */
        // report button click to report live streaming
        findViewById<ImageButton>(id.report_button).setSafeOnClickListener {
            // Shows a toast instead of the report dialog when no host uid is known.
            broadcasterFirebaseUid?.let { uid ->
                Utility.openReportDialog(uid, this@VideoActivity)
            } ?: run {
                Toast.makeText(this@VideoActivity, "opps, error", Toast.LENGTH_SHORT).show()
            }
        }


        // The engine starts before the listeners, so the local view is set up even if a listener
        // fails later.
        initEngine()

        // The first registration happens here. The listener fields are still null, so the matching
        // checks in onResume don't add a second copy.
        addListeners()

    }

    /**
     * Attaches both Firestore listeners. Each one stores its registration in the companion so
     * onDestroy can remove it.
     */
    fun addListeners() {

        addHangListener()
        addReactionListener()

    }

    fun addHangListener() {
        // The time filter is fixed at the moment of registration. Only HANG documents for this
        // host whose t is later than that moment are delivered, so records written before joining
        // never replay.
        hangFlowerListener = FirebaseFirestore.getInstance().collection("HANG")
                .whereGreaterThan("t", Timestamp.now())
                .whereEqualTo("uid", broadcasterFirebaseUid!!)
                .addSnapshotListener(EventListener<QuerySnapshot> { snapshots, e ->
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        return@EventListener
                    }

                    // Added and modified records both go to checkHangFlowerType, because a
                    // record's ty field changes as a payment moves through its states.
                    for (dc in snapshots!!.documentChanges) {
                        when (dc.type) {
                            DocumentChange.Type.REMOVED -> Log.d(TAG, "Removed document: " + dc.document.data)
                            else -> {
                                Log.d(TAG, "add/modifed document: " + dc.document.data)
                                checkHangFlowerType(dc)
                            }
                        }
                    }
                })
    }

    fun addReactionListener() {
        // Listens to the whole INFO subcollection of the host. Each document id stands for one
        // kind of room state, and the switch below chooses the handler by that id.
        reactionListener = FirebaseFirestore.getInstance().collection("LIVE").document(broadcasterFirebaseUid!!).collection("INFO")
                .addSnapshotListener(EventListener<QuerySnapshot> { snapshots, e ->
                    if (snapshots == null) {
                        return@EventListener
                    }
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e)
                        return@EventListener
                    }

                    // Firestore's first snapshot reports every existing document as ADDED. This
                    // pass reads only the current view count and pin, so emoji counters and the
                    // admin list don't replay on join.
                    if (!listen_once) {
                        listen_once = true

                        // first load: read current views and pin
                        for (dc in snapshots.documents) {
                            // On this first pass, only the audience shows an existing pin. The
                            // host's pin state is not restored here.
                            when (dc.id) {
                                "vws" -> {
                                    val num_of_views = dc.getLong("vws")
                                    if (num_of_views != null) {
                                        findViewById<TextView>(R.id.live_number_of_views)?.text = "  " + num_of_views.toInt()
                                    }
                                }
                                "pin" -> {
                                    // only the audience shows the pin on first load
                                    if (role == Constants.CLIENT_ROLE_AUDIENCE) {
                                        dc.getString("m")?.let {
                                            showPin(it)
                                        }
                                    }
                                }
                            }
                        }

                        return@EventListener
                    }

                    // From the second snapshot on, only the changes are handled. A removed "pin"
                    // document hides the pin bar, and other removals are ignored.
                    for (dc in snapshots.documentChanges) {
                        when (dc.type) {
                            DocumentChange.Type.REMOVED -> {
                                if (dc.document.id == "pin") {
                                    findViewById<RelativeLayout>(R.id.pin_layout)?.visibility = View.GONE
                                }
                            }
                            else -> {
                                // An emoji document such as "happy" changes whenever anyone
                                // increments its trigger counter in flyEmojiFirebase, so each
                                // increment plays one animation on every client.
                                when (dc.document.id) {
                                    // if admin added or remove make true
                                    "a" -> {
                                        // If "a" is missing or not a list, this change is skipped.
                                        val admins_arr = dc.document.get("a") as? ArrayList<String> ?: continue
                                        Log.d(TAG, admins_arr.toString())
                                        // For a viewer, only its own membership matters. Being
                                        // found in the list grants admin, and leaving it revokes
                                        // admin only if it was granted. The broadcaster keeps the
                                        // whole list instead.
                                        if (role == null || role != Constants.CLIENT_ROLE_BROADCASTER) {
                                            val current_uid: String = FirebaseAuth.getInstance().currentUser!!.uid
                                            if (admins_arr.contains(current_uid)) {
                                                Toast.makeText(applicationContext, "Added to admin", Toast.LENGTH_LONG).show()
                                                isAdmin = true
                                            } else if (isAdmin) {
                                                Toast.makeText(applicationContext, "Remove from admin", Toast.LENGTH_LONG).show()
                                                isAdmin = false
                                            }
                                        } else {
                                            // Only the broadcaster keeps the full list, which
                                            // onClickProfile uses to mark admins.
                                            admins = admins_arr
                                        }
                                    }
                                    "happy" -> {
                                        happyFly()
                                    }
                                    "love" -> {
                                        loveFly()
                                    }
                                    "sad" -> {
                                        sadFly()
                                    }
                                    "angry" -> {
                                        angryFly()
                                    }
                                    "vws" -> {
                                        // The count is shown as a whole number after two leading
                                        // spaces. For example, vws 42 gives "  42".
                                        val num_of_views = dc.document.getLong("vws")
                                        if (num_of_views != null) {
                                            findViewById<TextView>(R.id.live_number_of_views)?.text = "  " + num_of_views.toInt()
                                        }
                                    }
                                    "pin" -> {
                                        dc.document.getString("m")?.let {
                                            showPin(it)
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Handles one HANG record by its ty status. A record missing ouid or ty is skipped. Only the
     * paying user, whose uid equals ouid, sees the sheet dismissed, the failure dialog or the
     * client secret, but every viewer sees the PAID celebration.
     */
    fun checkHangFlowerType(dc: DocumentChange) {
        val ouid: String = dc.document.getString("ouid") ?: return
        val status: Int = dc.document.getLong("ty")?.toInt() ?: return
        Log.d(TAG, "hang flower type: $status")
        if (status == EnumsLivestreamPayment.PAID.type) {
            Log.d(TAG, "hang flower info PAID")
            // pr is read as an amount in hundredths, and a missing value becomes -1. For example,
            // pr 1250 shows as "12", because integer division drops the remainder. A value of 0 or
            // -1 shows "error".
            val amount = dc.document.getLong("pr")?.toInt() ?: -1
            // get uid
            if (ouid == FirebaseAuth.getInstance().currentUser!!.uid) {

                // hide alert card
                bottomSheet?.get()?.dismiss()
            }
            val name: String? = dc.document.getString("name")
            val username: String? = dc.document.getString("um")
            val profile_url: String? = dc.document.getString("myu")
            Log.d(TAG, "hang flower info PAID $name $username")

            hangFlowerAnimation(if (amount > 0) (amount / 100).toString() else "error", profile_url, name, username)
        } else if (status == EnumsLivestreamPayment.FAIL.type) {
            Log.d(TAG, "hang flower info FAIL")
            // The failure dialog appears only for the payer. It closes the payment sheet first and
            // uses the record's n field as the message when one is present.
            if (ouid == FirebaseAuth.getInstance().currentUser!!.uid) {
                val msg: String? = dc.document.getString("n")

                // hide alert card
                bottomSheet?.get()?.dismiss()
                WeakReference(MaterialAlertDialogBuilder(this)).let {
                    it.get()?.setTitle("Payment fail")
                    if (msg != null) {
                        it.get()?.setMessage(msg)
                    }
                    it.get()?.setPositiveButton("Ok", hang_flower_fail_ok_listener)
                    it.get()?.show()
                }

            }
        } else if (status == EnumsLivestreamPayment.CLIENT_SECRET_CREATED.type) {
            Log.d(TAG, "hang flower info CLIENT_SECRET_CREATED")
            if (ouid == FirebaseAuth.getInstance().currentUser!!.uid) {
                // The secret is forwarded to the open sheet through receive. If the sheet was
                // never opened or has been collected, the weak reference is empty and nothing
                // happens.
                val secretKey: String = dc.document.getString("client_secret") ?: return

                // show payment collection card
                bottomSheet?.get()?.receive(secretKey)
            }
        } else if (status == EnumsLivestreamPayment.PENDING.type) {
            Log.d(TAG, "hang flower info PENDING")

        }
    }

    /**
     * Resumes keyboard reports. Each listener is re-added only when its companion field is null,
     * so an instance never holds two registrations.
     */
    override fun onResume() {
        super.onResume()
        keyboardHeightProvider.get()?.setKeyboardHeightObserver(this)
        if (hangFlowerListener == null) {
            addHangListener()
        }
        if (reactionListener == null) {
            addReactionListener()
        }
    }

    /**
     * Stops keyboard height callbacks while the activity isn't in the foreground.
     */
    override fun onPause() {
        super.onPause()
        keyboardHeightProvider.get()?.setKeyboardHeightObserver(null)
    }

    /**
     * Removing and nulling the static registrations lets the next VideoActivity add fresh
     * listeners in onResume. An engine that endCall has not released is released here; the
     * broadcaster uid stays for the activity that a configuration change recreates.
     */
    override fun onDestroy() {
        super.onDestroy()
        // RtcEngine.destroy is static and releases the engine created in initEngine. endCall
        // already did this and set mRtcEngine to null, so after endCall this step is skipped.
        if (mRtcEngine != null) RtcEngine.destroy()
        mRtcEngine = null
        // Clearing the uid only when not changing configuration lets the recreated activity
        // register its listeners for the same host.
        if (!isChangingConfigurations) broadcasterFirebaseUid = null
        keyboardHeightProvider.get()?.close()
        reactionListener?.remove()
        reactionListener = null
        // After this, kick and notification do nothing until another instance registers itself.
        instance = null
        hangFlowerListener?.remove()
        hangFlowerListener = null
    }

    /**
     * Sets up Agora in the order the calls need. The engine is created, then given the
     * live-broadcasting profile and the client role, then video and audio are enabled. For
     * broadcasters, effects are preloaded and the encoder is configured before joining. Last, a
     * render view is added to mSelfView. Any exception is only printed, which can leave a partly
     * configured engine in mRtcEngine.
     */
    private fun initEngine() {
        try {
            // The app id comes from string resources, and the handler field receives the engine
            // callbacks.
            mRtcEngine = RtcEngine.create(applicationContext, resources.getString(R.string.agora_app_id), mRtcEngineEventHandler)
            mRtcEngine!!.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)

            mRtcEngine!!.setClientRole(role!!)
            mRtcEngine!!.enableVideo()
            mRtcEngine!!.setAudioProfile(Constants.AUDIO_PROFILE_MUSIC_HIGH_QUALITY, Constants.AUDIO_SCENARIO_GAME_STREAMING)

            // init sound effect if broadcaster
            if (role == Constants.CLIENT_ROLE_BROADCASTER) {
                // Preloading needs the engine's audio effect manager, so it has to come after
                // create. Only broadcasters can play the effects.
                preloadSoundEffects()
            }

            // Encodes at 640x480 and 15 fps in fixed portrait orientation, with the bitrate
            // argument given as 0.
            mRtcEngine!!.setVideoEncoderConfiguration(VideoEncoderConfiguration(VideoEncoderConfiguration.VD_640x480, VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15, 0,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT))

            // Joins with a null token, an empty optional info string and mBigUserId as the uid.
            mRtcEngine!!.joinChannel(null, mChannelName, "", mBigUserId)
            val surfaceView = RtcEngine.CreateRendererView(this)
            // Removes any earlier renderer so the container holds exactly one surface.
            if (mSelfView!!.childCount > 0) {
                mSelfView!!.removeAllViews()
            }
            surfaceView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            surfaceView.setZOrderMediaOverlay(false)
            surfaceView.setZOrderOnTop(false)
            mSelfView!!.addView(surfaceView)
            // RENDER_MODE_HIDDEN fills the view while keeping the aspect ratio, cropping whatever
            // overflows.
            mRtcEngine!!.setupLocalVideo(VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, mBigUserId))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The back key does nothing, so the screen is left only through onEndCallClicked and endCall,
     * which clean up Firestore and the engine.
     */
    override fun onBackPressed() {}

    override fun onOptionClick(index: Int) {}

    /**
     * A viewer leaves at once after lowering the view counter by one. A broadcaster must confirm
     * first, and confirming deletes the whole LIVE document before endCall.
     */
    fun onEndCallClicked(v: View) {

        // check if it's streamer or audience
        if (role == null || role != Constants.CLIENT_ROLE_BROADCASTER) {
            // audience
            FirebaseFirestore.getInstance().collection("LIVE").document(broadcasterFirebaseUid!!).collection("INFO").document("vws").update(mapOf("vws" to FieldValue.increment(-1)))
            endCall()
        } else {
            // streamer
            WeakReference(MaterialAlertDialogBuilder(this)).let {
                it.get()?.setCancelable(true)
                it.get()?.setTitle("Are you sure?")
                it.get()?.setMessage("Live streaming room will be offline.")
                // The LIVE document is deleted before endCall clears broadcasterFirebaseUid,
                // because the delete needs that uid.
                it.get()?.setPositiveButton("Ok", android.content.DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    FirebaseFirestore.getInstance().collection("LIVE").document(broadcasterFirebaseUid!!).delete()
                    endCall()
                })
                it.get()?.setNegativeButton("Cancel", end_call_cancel_onClick)
                it.get()?.show()
            }
        }
    }

    /**
     * Leaves the channel and detaches the renderer and video source. It then deletes this user's
     * AUD entry and removes the static chat and audience listeners. The engine is destroyed, the
     * host uid cleared and the activity finished. The AUD delete reads broadcasterFirebaseUid, so
     * it must run before the uid is cleared.
     */
    fun endCall() {

        if (mRtcEngine != null) {
            // leave channel
            mRtcEngine?.leaveChannel()
            mRtcEngine?.setLocalVideoRenderer(null)
            mRtcEngine?.setVideoSource(null)
        }
        FirebaseFirestore.getInstance().collection("LIVE").document(broadcasterFirebaseUid!!).collection("AUD").document(FirebaseAuth.getInstance().currentUser!!.uid).delete()
        // These registrations live in companion fields of other classes, so they have to be
        // removed here or they outlive the room.
        GroupChatFragment.groupListener?.remove()
        GroupChatFragment.groupListener = null
        AudienceFrag.audListener?.remove()
        AudienceFrag.audListener = null
        RtcEngine.destroy()
        mRtcEngine = null
        broadcasterFirebaseUid = null
        // finish activity
        finish()
    }


    /**
     * Toggles the icon and pauses or resumes the engine's audio mixing. It does nothing to the
     * engine when mRtcEngine is null.
     */
    fun buttonMusic(view: View) {
        val btn_music = view as? ImageButton
        isMusicOff = !isMusicOff
        // change button img
        btn_music?.setImageResource(if (isMusicOff) R.drawable.ic_volume_off_white_24dp else R.drawable.ic_volume_up_white_24dp)

        // TURN ON OR OFF MUSIC
        if (isMusicOff) {
            mRtcEngine?.pauseAudioMixing()
        } else {
            mRtcEngine?.resumeAudioMixing()
        }
    }

    /**
     * isFront tracks the camera the engine switches to, starting from the front camera.
     */
    fun buttonSwitch(view: View) {
        isFront = !isFront
        mRtcEngine?.switchCamera()
    }

    /**
     * Muting stops sending local audio, and the icon follows the muted state.
     */
    fun buttonAudioMute(view: View) {
        val btn_audio_mute = view as? ImageButton

        isAudioMuted = !isAudioMuted

        btn_audio_mute?.setImageResource(if (isAudioMuted) R.drawable.ic_mic_off_white_24dp else R.drawable.ic_mic_white_24dp)
        mRtcEngine?.muteLocalAudioStream(isAudioMuted)
    }

    fun buttonVideoMute(view: View) {
        val btn_video_mute = view as? ImageButton

        isVideoMuted = !isVideoMuted
        // Turns off local capture and also mutes the published stream. For example, the first tap
        // sets isVideoMuted to true, calls enableLocalVideo(false) and muteLocalVideoStream(true).
        mRtcEngine?.enableLocalVideo(!isVideoMuted)

        btn_video_mute?.setImageResource(if (isVideoMuted) R.drawable.ic_videocam_off_white_24dp else R.drawable.ic_videocam_black_24dp)
        mRtcEngine?.muteLocalVideoStream(isVideoMuted)
    }

    /**
     * Flips isBeauty, swaps the icon and reapplies the beauty options with the new switch.
     */
    fun buttonBeauty(view: View) {
        val btn_beauty = view as? ImageButton
        isBeauty = !isBeauty
        btn_beauty?.setImageResource(if (isBeauty) R.drawable.ic_photo_filter_black_16dp else R.drawable.ic_filter_none_black_16dp)
        setBeauty()
    }

    fun hangFlowerPressed(view: View) {

    }

    /**
     * Plays the celebration for a paid gift. One confetti emitter streams along the top edge and
     * another bursts from the view's center, and the payer's name, image and amount are shown. All
     * of it is hidden again after 4000 ms.
     */
    fun hangFlowerAnimation(amount: String, profile_url: String?, name: String?, username: String?) {
        // This emitter spans x from -50 to width+50 at y -50, so particles fall in from above the
        // whole width. It emits 300 per second for 4 seconds.
        this.findViewById<KonfettiView>(R.id.viewKonfetti).build().addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.RED, Color.CYAN).setDirection(0.0, 359.0).setSpeed(1f, 5f)
                .setFadeOutEnabled(true).setTimeToLive(2000L).addShapes(Shape.Square, Shape.Circle).addSizes(Size(12))
                .setPosition(-50f, (this.findViewById<KonfettiView>(R.id.viewKonfetti).width + 50f), -50f, -50f)
                .streamFor(300, 4000L)

        // This emitter bursts 100 particles from the horizontal center, one third of the way down
        // the view.
        findViewById<KonfettiView>(R.id.viewKonfetti).build().addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA, Color.RED, Color.CYAN).setDirection(0.0, 359.0).setSpeed(1f, 5f)
                .setFadeOutEnabled(true).setTimeToLive(2000L).addShapes(Shape.Square, Shape.Circle).addSizes(Size(12), Size(16, 6f))
                .setPosition(this.findViewById<KonfettiView>(R.id.viewKonfetti).x + (this.findViewById<KonfettiView>(R.id.viewKonfetti).width / 2), (this.findViewById<KonfettiView>(R.id.viewKonfetti).y + (this.findViewById<KonfettiView>(R.id.viewKonfetti).height / 3)))
                .burst(100)

        // name, falls back to the username
        val payee_username: String = username ?: ""
        // A null name falls back to the username, and a null username to an empty string. For
        // example, a null name with username "bob" shows "@bob" and "bob".
        val payee_name: String = name ?: payee_username
        findViewById<RelativeLayout>(R.id.paying_profile_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.paying_username).isSelected = true
        findViewById<TextView>(R.id.paying_username).text = "@$payee_username"
        findViewById<TextView>(R.id.paying_name).isSelected = true
        findViewById<TextView>(R.id.paying_name).text = payee_name
        Utility.setProfileImage(applicationContext, profile_url, payee_name, findViewById(R.id.paying_profile_image_label), findViewById(R.id.paying_image_view), findViewById(R.id.paying_default_image_view))
        findViewById<LottieAnimationView>(R.id.animation_gold).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.animation_balloons).visibility = View.VISIBLE
        findViewById<TextView>(R.id.hang_flower_value).visibility = View.VISIBLE
        findViewById<TextView>(R.id.hang_flower_value).text = "$$amount"

        // The Handler uses the looper of the calling thread. Firestore delivers snapshot callbacks
        // on the main thread, so the hide runs there.
        Handler().postDelayed({
            findViewById<RelativeLayout>(R.id.paying_profile_layout).visibility = View.GONE
            findViewById<LottieAnimationView>(R.id.animation_gold).visibility = View.GONE
            findViewById<LottieAnimationView>(R.id.animation_balloons).visibility = View.GONE
            findViewById<TextView>(R.id.hang_flower_value).visibility = View.GONE
        }, 4000)
    }



    /*******************************
     * L O V E   B U T T O N
     **/
    fun loveButtonPressed(view: View) {

        // Like the other three emoji buttons, this only writes to Firestore. The animation plays
        // when the listener sees the change.
        flyEmojiFirebase("love")

    }


    /******************************
     * A N G E R R Y   B U T T O N
     **/
    fun angryButtonPressed(view: View) {

        flyEmojiFirebase("angry")
    }


    /********************************
     * S A D   B U T T O N
     */
    fun sadButtonPressed(view: View) {
        flyEmojiFirebase("sad")
    }


    /**********************************
     * H A P P Y   B U T T O N
     **/
    fun happyButtonPressed(view: View) {
        flyEmojiFirebase("happy")
    }


    /**
     * Called by the reaction listener, and each one plays one drawable through flyEmoji.
     */
    fun happyFly() {

        flyEmoji(R.drawable.happy)
    }

    fun loveFly() {

        flyEmoji(R.drawable.love)
    }

    fun sadFly() {

        flyEmoji(R.drawable.sad)
    }

    fun angryFly() {

        flyEmoji(R.drawable.angry)

    }

    /**
     * Increments the trigger counter in INFO/<doc_name> with a merge, which creates the document
     * when it is missing. Without a host uid it only shows a toast.
     */
    fun flyEmojiFirebase(doc_name: String) {

        if (broadcasterFirebaseUid == null) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show()
            return
        }

        // Taps within 500 ms of the last send are dropped, which limits each user to about two
        // reactions a second.
        if (isEmojiClick) {
            return
        }
        isEmojiClick = true
        Handler().postDelayed({ isEmojiClick = false }, 500)

        FirebaseFirestore.getInstance().collection("LIVE").document(broadcasterFirebaseUid!!).collection("INFO").document(doc_name).set(mapOf("trigger" to FieldValue.increment(1)), SetOptions.merge())

    }

    /**
     * Plays one drawable rising from the bottom to the top inside animation_holder, scaled by 0.8.
     */
    fun flyEmoji(emotional: Int) {
        WeakReference(ZeroGravityAnimation()).let {
            it.get()?.setCount(1)
            it.get()?.setScalingFactor(0.8f)
            it.get()?.setOriginationDirection(Direction.BOTTOM)
            it.get()?.setDestinationDirection(Direction.TOP)
            it.get()?.setImage(emotional)
            it.get()?.setAnimationListener(fly_emoji_animation_listener())
            it.get()?.play(this, findViewById<FrameLayout>(R.id.animation_holder))
        }
    }

    /**
     * Flips whether the host tools are collapsed, then redraws them.
     */
    fun hideOpenContainer(view: View) {
        hideAll = !hideAll
        hideAllTools()
    }

    /**
     * Always closes the sound-effect panel. It uses INVISIBLE rather than GONE, so the hidden
     * buttons keep their layout space.
     */
    fun hideAllTools() {
        closeSoundEffectLayout()
        findViewById<ImageButton>(id.hide_open_container).setImageResource(if (hideAll) R.drawable.ic_arrow_drop_down_white_24dp else R.drawable.ic_close_black_16dp)
        findViewById<ImageButton>(id.btn_mute).visibility = if (hideAll) View.INVISIBLE else View.VISIBLE
        findViewById<ImageButton>(id.mute_video).visibility = if (hideAll) View.INVISIBLE else View.VISIBLE
        findViewById<ImageButton>(R.id.btn_switch_camera).visibility = if (hideAll) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Intent extra keys plus static state that every instance shares.
     */
    companion object {

        const val TAG = "VideoActivity"
        const val NAME = "NAME"
        const val USERNAME = "USERNAME"
        const val PROFILE_URL = "PROFILE_URL"
        const val CHANNEL = "CHANNEL"
        const val CONNECT_ID = "CONNECT_ID"
        const val SHORT_LINK = "SHORT_LINK"
        const val HOST_URL = "HOST_URL"
        const val IS_ADMIN = "IS_ADMIN"
        const val ROOM_NAME = "ROOM_NAME"
        const val VIDEO_TYPE = "VIDEO_TYPE"
        const val ROLE = "ROLE"
        /**
         * Weak, so the companion doesn't keep a finished activity alive.
         */
        private var instance: WeakReference<VideoActivity>? = null
        /**
         * Null means no registration is active. onResume re-adds a listener only in that case, and
         * onDestroy removes it and sets the field back to null.
         */
        private var reactionListener: ListenerRegistration? = null
        private var hangFlowerListener: ListenerRegistration? = null
        /**
         * The host uid that every Firestore path here is built from. Code paths that use !! on it
         * throw if it is null.
         */
        var broadcasterFirebaseUid: String? = null


        /**
         * Shows an uncancelable kick notice on the current screen when the given uid matches the
         * current host uid.
         */
        fun kick(uid: String) {
            broadcasterFirebaseUid?.let { broadcasterUid ->
                if (broadcasterUid == uid) {
                    instance?.get()?.let { activity ->
                        WeakReference(MaterialAlertDialogBuilder(activity)).let {
                            it.get()?.setCancelable(false)
                            it.get()?.setTitle("You have been kick")
                            it.get()?.setMessage("You might be banned from joinning the room too.")
                            it.get()?.setPositiveButton("Ok", kick_dismiss_listener(activity))
                            it.get()?.show()
                        }
                    }
                }
            }
        }

        /**
         * Raises the unread chat badge on the live instance. After the increment the count is
         * positive whenever it started at zero or above, so 0 becomes 1 and the badge shows "1".
         */
        fun notification() {
            instance?.get()?.let {
                it.chatNotification += 1
                if (it.chatNotification > 0) {
                    it.findViewById<TextView>(id.chat_notification_text_view).text = it.chatNotification.toString()
                    it.findViewById<TextView>(id.chat_notification_text_view).visibility = View.VISIBLE
                } else {
                    it.findViewById<TextView>(id.chat_notification_text_view).text = null
                    it.findViewById<TextView>(id.chat_notification_text_view).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Guard used by onClickProfile. Its value is boxed in a weak reference, which onClickProfile
     * reads through get().
     */
    var isLoadingProfile: WeakReference<Boolean> = WeakReference(false)

    /**
     * Toggles the emoji panel and bounces it in on opening. The button's icon swaps between close
     * and face.
     */
    fun triggerEmojiButton(view: View) {
        triggerClick = !triggerClick
        findViewById<LinearLayout>(R.id.face_layout_frame).visibility = if (triggerClick) View.VISIBLE else View.INVISIBLE
        if (triggerClick) {
            // Load bounce animation
            val  shake: Animation  = AnimationUtils.loadAnimation(this, R.anim.bounce);

            // Use bounce interpolator with amplitude 0.1 and frequency 10
            val  interpolator: MyBounceInterpolator = MyBounceInterpolator(0.1, 10);
            shake.setInterpolator(interpolator);
            findViewById<LinearLayout>(R.id.face_layout_frame).startAnimation(shake);

        } else {
            findViewById<LinearLayout>(R.id.face_layout_frame).clearAnimation()
        }
        (view as? ImageButton)?.setImageResource(if (triggerClick) R.drawable.ic_close_white_24dp else R.drawable.ic_face_white_24dp)


    }

    /**
     * Runs actions chosen in a profile sheet. Admin changes update the a array of the current
     * user's own LIVE/INFO document, which the reaction listener then passes to each client.
     */
    override fun onOptionClick(index: Int, uid: String) {
        if(index == BottomSheetProfile.ADD_ADMIN){
            Toast.makeText(applicationContext, "Admin added", Toast.LENGTH_LONG).show()
            FirebaseFirestore.getInstance().collection("LIVE").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("INFO").document("a").set(mapOf("a" to FieldValue.arrayUnion(uid)), SetOptions.merge())
        }else if(index == BottomSheetProfile.REMOVE_ADMIN){
            Toast.makeText(applicationContext, "Admin removed", Toast.LENGTH_LONG).show()
            FirebaseFirestore.getInstance().collection("LIVE").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("INFO").document("a").set(mapOf("a" to FieldValue.arrayRemove(uid)), SetOptions.merge())
        }else if(index == BottomSheetProfile.KICK_USER){
            // Kicking sends a trigger message into the target's USERS/<uid>/C collection, carrying
            // this channel name and the sender's uid.
            FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("C").add(mapOf("t" to FieldValue.serverTimestamp(), "ty" to EnumsMsg.TRIGGER.type, "trinum" to EnumsMsg.KICK_AUDIENCE.type, "chid" to mChannelName!!, "uid" to FirebaseAuth.getInstance().currentUser!!.uid))
        }else if(index == BottomSheetProfile.KICK_BAN_USER){
            // bann user
            WeakReference(MaterialDialog.Builder(this)).let {
                it.get()?.setTitle("Are you sure?")?.setMessage("The user cannot join this live stream room again, unless you create a new room.")
                        ?.setPositiveButton(
                                "Ok", object : AbstractDialog.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("C").add(mapOf("t" to FieldValue.serverTimestamp(), "ty" to EnumsMsg.TRIGGER.type, "trinum" to EnumsMsg.KICK_AUDIENCE.type, "chid" to mChannelName!!, "uid" to FirebaseAuth.getInstance().currentUser!!.uid))
                                // Banning also adds the uid to the b array of the room's LIVE
                                // document after the same kick message.
                                FirebaseFirestore.getInstance().collection("LIVE").document(FirebaseAuth.getInstance().currentUser!!.uid).update(mapOf("b" to FieldValue.arrayUnion(uid)))
                                runOnUiThread {
                                    dialogInterface?.dismiss()
                                }
                            }
                        })?.setNegativeButton("cancel", on_option_click_cancel)
                it.get()?.build()?.show()
            }
        }else if(index == BottomSheetProfile.REPORT){
            // send report
            Utility.openReportDialog(uid, this)
        }else if(index == BottomSheetProfile.SEND_MESSAGE){
            // send private message
            Utility.loadChatRoom(this, uid)
        }
    }

    /**
     * True while the host tools are collapsed. Several taps set it directly before calling
     * hideAllTools.
     */
    private var hideAll: Boolean = false

    /**
     * Shows the pin bar with the given text. The pin button is shown to hosts and to viewers
     * holding admin and hidden for everyone else.
     */
    fun showPin(msg: String){
        findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.pin_message).text = msg
        if(role == null || role != Constants.CLIENT_ROLE_AUDIENCE || isAdmin){
            findViewById<ImageButton>(R.id.pin_button).visibility = View.VISIBLE
        }else{
            findViewById<ImageButton>(R.id.pin_button).visibility = View.GONE
        }
    }

    /**
     * Hides the pin locally and deletes INFO/pin. Other clients then receive a REMOVED change and
     * hide theirs.
     */
    fun closePinView(view: View) {
        findViewById<RelativeLayout>(R.id.pin_layout).visibility = View.GONE
        findViewById<ImageButton>(R.id.pin_button).visibility = View.GONE
        FirebaseFirestore.getInstance().collection("LIVE").document(broadcasterFirebaseUid!!).collection("INFO").document("pin").delete()
    }


    /**
     * Loads each effect under its fixed id so the Pressed handlers below can play it by the same
     * id.
     */
    fun preloadSoundEffects(){
        mRtcEngine?.audioEffectManager?.preloadEffect(sound_id_cheer, cheer)
        mRtcEngine?.audioEffectManager?.preloadEffect(sound_id_clap, clap)
        mRtcEngine?.audioEffectManager?.preloadEffect(sound_id_flirt, flirt)
        mRtcEngine?.audioEffectManager?.preloadEffect(sound_id_lame, lame)
        mRtcEngine?.audioEffectManager?.preloadEffect(sound_id_laugh, laugh)
    }


    /**
     * Toggles the effects panel. hideAllTools closes it through closeSoundEffectLayout.
     */
    fun soundEffect(view: View) {
        soundEffectOpen = !soundEffectOpen

        findViewById<LinearLayout>(R.id.sound_effect_layout).visibility = if(soundEffectOpen) View.VISIBLE else View.GONE

    }

    fun closeSoundEffectLayout(){
        soundEffectOpen = false
        findViewById<LinearLayout>(R.id.sound_effect_layout).visibility = View.GONE
    }

    /**
     * Effect ids 1 to 5. Each is paired with one source string in preloadSoundEffects and in its
     * Pressed handler.
     */
    val sound_id_cheer: Int = 1
    val sound_id_clap: Int = 2
    val sound_id_flirt: Int = 3
    val sound_id_lame: Int = 4
    val sound_id_laugh: Int = 5

    val laugh: String = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/sound_effects%2Flaugh.wav?alt=media&token=YOUR_STORAGE_TOKEN"
    val clap: String = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/sound_effects%2Fclap.wav?alt=media&token=YOUR_STORAGE_TOKEN"
    val cheer: String = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/sound_effects%2Fcheer.wav?alt=media&token=YOUR_STORAGE_TOKEN"
    val flirt: String = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/sound_effects%2Fflirt.wav?alt=media&token=YOUR_STORAGE_TOKEN"
    val lame: String = "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/sound_effects%2Flame.wav?alt=media&token=YOUR_STORAGE_TOKEN"


    /**
     * Plays the effect with a loop count of 0, pitch 1.0, pan 0.0, gain 100.0 and publishing
     * enabled, so it goes into the broadcast. The other four handlers use the same arguments.
     */
    fun LaughPressed(view: View){
        mRtcEngine?.getAudioEffectManager()?.playEffect(sound_id_laugh, laugh, 0, 1.0, 0.0, 100.0, true)
    }

    fun ClapPressed(view: View){
        mRtcEngine?.getAudioEffectManager()?.playEffect(sound_id_clap, clap, 0, 1.0, 0.0, 100.0, true)
    }

    fun CheerPressed(view: View){
        mRtcEngine?.getAudioEffectManager()?.playEffect(sound_id_cheer, cheer, 0, 1.0, 0.0, 100.0, true)
    }

    fun FlirtPressed(view: View){
        mRtcEngine?.getAudioEffectManager()?.playEffect(sound_id_flirt, flirt, 0, 1.0, 0.0, 100.0, true)
    }

    fun LamePressed(view: View){
        mRtcEngine?.getAudioEffectManager()?.playEffect(sound_id_lame, lame, 0, 1.0, 0.0, 100.0, true)
    }


    fun reportButtonPressed(view: View){

    }

    /**
     * Opens ScheduleActivity on top of the room.
     */
    fun buttonPayment(view: View){
        runOnUiThread {
            val intent = Intent(applicationContext, ScheduleActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Resets the unread badge before opening the conversation screen.
     */
    fun buttonChat(view: View){
        chatNotification = 0
        findViewById<TextView>(R.id.chat_notification_text_view).text = null
        findViewById<TextView>(R.id.chat_notification_text_view).visibility = View.GONE
        runOnUiThread {
            val intent = Intent(applicationContext, ConversationFragmentActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Copies the share link to the clipboard and shows a toast. It does nothing when no link was
     * passed.
     */
    fun buttonCopyLink(view: View){
        short_link?.let {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("link", it)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(applicationContext, "Copied", Toast.LENGTH_LONG).show()
        }
        return
    }


    /*######################################################################################
    *
    * END video activcity
    *
    *
    * */

}
