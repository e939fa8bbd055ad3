/*
 * Drives the account settings screen: it inflates one layout once, keeps it for later calls, and
 * wires each row to an activity, a bottom sheet or a dialog. Most shown values come from
 * PreferencesUtility, which onAttach initialises and onResume rereads to refresh the name,
 * username, bio, avatar, follow counts and schedule badge. The rows for bundles, prevent tricks,
 * custom streaming, schedule and notification settings are gated by role and send plain users to
 * JoinUsActivity. The avatar path runs from the options sheet through onOptionClick, an optional
 * storage permission request and the gallery picker, to onActivityResult, which decodes the pick
 * into a bitmap and hands it to UserImageUpload.
 */
package qjh.liveauctionx.Fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.todou.nestrefresh.RefreshHeaderView

import de.hdodenhof.circleimageview.CircleImageView


import qjh.liveauctionx.Admin.JoinUsActivity
import qjh.liveauctionx.Block.BlockActivity
import qjh.liveauctionx.BottomSheet.BottomSheetEx
import qjh.liveauctionx.Bundle.BundleActivity
import qjh.liveauctionx.Enums.EnumsFollow
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.Follow.FollowActivity
import qjh.liveauctionx.MainActivityListener
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

/**
 * Its lateinit view fields are assigned only in the first onCreateView, so setProfileImage,
 * onResume and onOptionClick depend on that call having run. Reading any of those fields earlier
 * throws UninitializedPropertyAccessException.
 */
class SettingsFragment : Fragment() {

    companion object {
        const val TAG = "SettingsFrag"

        /**
         * Request code for the gallery pick, 1000, matched in onActivityResult. It must stay
         * distinct from PERMISSION_CODE and PERMISSION_REQ_ID.
         */
        private var IMAGE_PICK_CODE = 1000
        /**
         * Request code for the single storage permission request, 1001, matched in
         * onRequestPermissionsResult.
         */
        private var PERMISSION_CODE = 1001

        /**
         * 1 shl 10 is 1024, the code shared by the camera, audio and storage request from
         * askPermission. It is kept apart from 1000 and 1001.
         */
        private const val PERMISSION_REQ_ID = 1 shl 10

        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    /**
     * Assigned in onAttach. Click handlers, dialogs and checkSelfPermission build their intents
     * and checks on it.
     */
    lateinit var myContext: Context
    /**
     * Stays null when the host does not implement MainActivityListener, because onAttach swallows
     * the failed cast.
     */
    var listener: MainActivityListener? = null

    /**
     * Handles the index chosen in BottomSheetEx. OPEN_GALLERY starts the pick flow,
     * REMOVE_PROFILE_IMAGE asks for confirmation and then clears the image, and any other index is
     * ignored.
     */
    fun onOptionClick(index: Int) {
        if (index == BottomSheetEx.OPEN_GALLERY) {
            // Below API 23, permissions are granted at install time, and from API 33 this storage
            // permission is never granted (the picker needs none), so the gallery opens without
            // a runtime request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    == PackageManager.PERMISSION_DENIED
                ) {
                    // Once the user answers, the pick resumes in onRequestPermissionsResult under
                    // PERMISSION_CODE.
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        PERMISSION_CODE
                    )
                } else {
                    pickImageFromGallery()
                }
            } else {
                pickImageFromGallery()
            }
        } else if (index == BottomSheetEx.REMOVE_PROFILE_IMAGE) {
            val builder = MaterialAlertDialogBuilder(requireContext())
            builder.setTitle("Are you sure?")
            builder.setMessage("This photo will be deleted from the server.")
            // The order matters. The storage object is deleted through the URL still held in
            // preferences, then the URL is cleared so setProfileImage falls back to the initial
            // avatar, then the Firestore field is removed. Neither delete is awaited, so the
            // screen updates before the server does.
            builder.setPositiveButton("Remove") { dialog, which ->
                // remove image in firebase
                PreferencesUtility.image_url?.let {
                    FirebaseStorage.getInstance().getReferenceFromUrl(it).delete()
                }
                PreferencesUtility.image_url = null
                setProfileImage()

                // The user document in USERS is keyed by the signed-in uid. Only its field u is
                // deleted, and every other field stays.
                val db = FirebaseFirestore.getInstance().collection("USERS")
                val auth = FirebaseAuth.getInstance()
                db.document(auth.currentUser!!.uid)
                    .update(
                        mapOf(
                            "u" to FieldValue.delete()
                        )
                    )
                dialog.dismiss()
            }
            builder.setNegativeButton("Cancel", DismissOnClickListener)
            builder.show()
        }
    }

    private var v: View? = null

    private lateinit var username_wrap: TextView
    private lateinit var name_wrap: TextView

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // PreferencesUtility.init runs here, before onCreateView and onResume read any preference.
        myContext = context
        // init
        PreferencesUtility.init(context)
        try {
            listener = context as MainActivityListener
        } catch (ignore: ClassCastException) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The inflated view is kept in v and reused when the fragment's view is recreated. It is
        // first detached from its old parent, since a view can have only one parent, and is
        // returned without rebinding listeners or fields.
        if (v != null) {
            (v!!.parent as? ViewGroup)?.removeView(v)
            return v
        }

        // Inflating with attachToRoot false leaves adding the view to container to the fragment
        // manager.
        v = inflater.inflate(R.layout.activity_settings_form, container, false)
        val unwrappedView = v!!

        val bottom_info = unwrappedView.findViewById<TextView>(R.id.settings_form_bottom_info)
        val scrollView =
            unwrappedView.findViewById<NestedScrollView>(R.id.settings_form_nested_scroll_view)
        schedule_payment_notification_label =
            unwrappedView.findViewById(R.id.schedule_payment_notification_label)

        setHasOptionsMenu(true)

        val name = unwrappedView.findViewById<LinearLayout>(R.id.name_layout)
        val bio = unwrappedView.findViewById<LinearLayout>(R.id.bio_layout)
        val fab = unwrappedView.findViewById<FloatingActionButton>(R.id.settings_form_fab)
        val notification = unwrappedView.findViewById<LinearLayout>(R.id.notification_settings_form)
        val block_user = unwrappedView.findViewById<LinearLayout>(R.id.block_user_settings_form)
        val bundle = unwrappedView.findViewById<LinearLayout>(R.id.bundle_settings_form)
        val schedule = unwrappedView.findViewById<LinearLayout>(R.id.schedule_settings_form)
        val prevent = unwrappedView.findViewById<LinearLayout>(R.id.prevent_settings_form)
        val access = unwrappedView.findViewById<LinearLayout>(R.id.custom_streaming_settings_form)
        following_number = unwrappedView.findViewById(R.id.following_number)
        follower_number = unwrappedView.findViewById(R.id.follower_number)
        val followingCell = unwrappedView.findViewById<LinearLayout>(R.id.following_cell)
        val followerCell = unwrappedView.findViewById<LinearLayout>(R.id.follower_cell)

        // profile image
        settings_form_profile_image_layout =
            unwrappedView.findViewById(R.id.settings_form_profile_image_layout)

        // Followers and following open the same FollowActivity for the signed-in uid and differ
        // only in FOLLOW_TYPE.
        followerCell.setSafeOnClickListener {
            val intent = Intent(myContext, FollowActivity::class.java)
            intent.putExtra(FollowActivity.ROOM_UID, FirebaseAuth.getInstance().currentUser!!.uid)
            intent.putExtra(FollowActivity.FOLLOW_TYPE, EnumsFollow.FOLLOWERS.type)
            startActivity(intent)
        }

        followingCell.setSafeOnClickListener {
            myContext.openFollowing()
        }

        block_user.setSafeOnClickListener {
            val intent = Intent(myContext, BlockActivity::class.java)
            startActivity(intent)
        }

        // A tap on the avatar opens the photo options sheet. Once a photo has loaded, the tap opens
        // the full-screen viewer instead and a long press keeps opening the options sheet.
        settings_form_profile_image_layout.setOnClickListener { optionsDialog() }
        settings_form_profile_image_layout.setOnLongClickListener {
            optionsDialog()
            true
        }

        bundle.setSafeOnClickListener {
            // A null role gives null from ?.toInt(), which never equals FIREBASE_ROLE_USER, so the
            // row opens. Only an exact match with that constant redirects to JoinUsActivity. The
            // same gate repeats for the prevent, access, schedule and notification rows.
            if ( PreferencesUtility.firebaseRole?.toInt() == Global.FIREBASE_ROLE_USER) {
                openJoinUs()
            } else {
                val intent = Intent(myContext, BundleActivity::class.java)
                startActivity(intent)
            }
        }

        /**** REFRESH SECTION ****/

        val refreshHeaderView = unwrappedView.findViewById<RefreshHeaderView>(R.id.view_refresh_header)
        refreshHeaderView.setOnRefreshListener(SettingsRefreshListener(this, refreshHeaderView))

        prevent.setSafeOnClickListener {
            if ( PreferencesUtility.firebaseRole?.toInt() == Global.FIREBASE_ROLE_USER) {
                openJoinUs()
            } else {
                val intent = Intent(myContext, PreventTricksActivity::class.java)
                startActivity(intent)
            }
        }

        access.setSafeOnClickListener {
            if ( PreferencesUtility.firebaseRole?.toInt() == Global.FIREBASE_ROLE_USER) {
                openJoinUs()
            } else {
                // LiveStreamClick and ScheduleClick are built on each tap with this fragment and
                // are invoked at once with the tapped view.
                LiveStreamClick(this)(it)
            }
        }

        schedule.setSafeOnClickListener {
            if ( PreferencesUtility.firebaseRole?.toInt() == Global.FIREBASE_ROLE_USER) {
                openJoinUs()
            } else {
                ScheduleClick(this)(it)
            }
        }


        // These avatar views must be assigned before setProfileImage runs at the end of this
        // method.
        default_imgb_avatar_wrap = unwrappedView.findViewById(R.id.default_imgb_avatar_wrap)
        imgb_avatar_wrap = unwrappedView.findViewById(R.id.imgb_avatar_wrap)
        uploading_progress_bar = unwrappedView.findViewById(R.id.uploading_progress_bar)
        settings_profile_image_label =
            unwrappedView.findViewById(R.id.settings_profile_image_label)

        name_wrap = unwrappedView.findViewById(R.id.name_wrap)
        username_wrap = unwrappedView.findViewById(R.id.username_wrap)
        // Fills the username right away. onResume calls it again so edits made elsewhere show on
        // return.
        setUsername()
        unwrappedView.findViewById<View>(R.id.edit_name_settings_form)
            .setSafeOnClickListener(EditNameClick(this))
        unwrappedView.findViewById<View>(R.id.connect_stripe_settings_form)
            .setSafeOnClickListener(ConnectStripeClick(this))

        username_settings_form = unwrappedView.findViewById(R.id.username_settings_form)
        my_bio_settings_form = unwrappedView.findViewById(R.id.my_bio_settings_form)


        // Shows the company email string from resources next to a fixed version label.
        bottom_info.text = "${getString(R.string.company_email)}    |    Version 1.0.9"

        // Asks the scroll view to jump to the bottom of its content when the view is first built.
        scrollView.fullScroll(View.FOCUS_DOWN)

        // The name row composes an email to the company address through a mailto URI, handled by
        // whichever mail app the system resolves.
        name.setSafeOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("mailto:${getString(R.string.company_email)} ")
            }
            startActivity(intent)
        }


        // The share dialog has only a Send button, which calls Utility.shareApp and then closes
        // the dialog.
        fab.setSafeOnClickListener {
            MaterialAlertDialogBuilder(myContext).run {
                setTitle("Great!")
                setMessage("Make someone possibly a star like you are.")
                setPositiveButton("Send") { dialog, which ->
                    Utility.shareApp(myContext)
                    dialog.dismiss()
                }
                show()
            }
        }

        // The bio sheet reports a change through GOT_CHANGED_PROFILE_BIO, and the label then
        // rereads profile_bio from preferences. Any other index leaves the label as it is.
        bio.setSafeOnClickListener {
            BottomSheetBio(object : OnOptionClicked {
                override fun onOptionClicked(index: Int) {
                    if (index == BottomSheetBio.GOT_CHANGED_PROFILE_BIO) {
                        my_bio_settings_form.text = PreferencesUtility.profile_bio
                    }
                }

            }).show(childFragmentManager, "lelele")
        }

        notification.setSafeOnClickListener {
            if ( PreferencesUtility.firebaseRole?.toInt() == Global.FIREBASE_ROLE_USER) {
                openJoinUs()
            } else {
                val intent = Intent(myContext, NotificationSettingsActivity::class.java)
                startActivity(intent)
            }
        }

        // Draws the avatar when the view is created. onResume repeats this on every return to the
        // screen.
        setProfileImage()
        return v
    }

    private fun setUsername() {
        PreferencesUtility.username?.let {
            username_wrap.text =
                "@$it"
        }
    }

    /**
     * Opens BottomSheetEx and forwards the chosen index to onOptionClick.
     */
    private fun optionsDialog() {
        BottomSheetEx(object : OnOptionClicked {
            override fun onOptionClicked(index: Int) {
                onOptionClick(index)
            }

        }).show(childFragmentManager, "lelele")
    }

    /**
     * Here startActivity resolves to the Context's method, because the extension receiver takes
     * precedence over the fragment. Apart from that, it mirrors the followers handler with
     * FOLLOWING.
     */
    private fun Context.openFollowing() {
        val intent = Intent(this, FollowActivity::class.java)
        intent.putExtra(FollowActivity.ROOM_UID, FirebaseAuth.getInstance().currentUser!!.uid)
        intent.putExtra(FollowActivity.FOLLOW_TYPE, EnumsFollow.FOLLOWING.type)
        startActivity(intent)
    }

    /**
     * Uses the host's runOnUiThread. When the fragment is detached, activity is null and nothing
     * starts.
     */
    private fun openJoinUs() {
        val intent = Intent(myContext, JoinUsActivity::class.java)
        activity?.runOnUiThread {
            startActivity(intent)
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_CODE -> {
                // An empty grantResults means the request was cancelled. It is treated as a denial
                // and shows the toast.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImageFromGallery()
                } else {
                    Toast.makeText(
                        requireActivity().applicationContext,
                        "Permission denied",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            PERMISSION_REQ_ID -> {
                // Stops at the first permission not granted. Granting them all has no further
                // effect in this method.
                grantResults.forEach {
                    if (it != PackageManager.PERMISSION_GRANTED) {
                        return
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick under IMAGE_PICK_CODE with a non-null URI goes on. Glide decodes
        // the URI as a bitmap at 200 by 200, and only onResourceReady is overridden, so the upload
        // starts only once that bitmap is ready. A cancelled pick or a failed load does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            data?.data?.also {
                Glide
                    .with(this)
                    .asBitmap()
                    .load(it)
                    .into(object : SimpleTarget<Bitmap>(200, 200) {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            Log.d("chance", "RESOURCE IS READY")
                            UserImageUpload(resource, this@SettingsFragment).execute()
                        }

                    })
            }
        }
    }

    /**
     * These avatar fields are not private, so code outside the class can reach them. All of them
     * are assigned in onCreateView.
     */
    lateinit var imgb_avatar_wrap: CircleImageView
    lateinit var uploading_progress_bar: ProgressBar
    lateinit var settings_profile_image_label: TextView
    lateinit var default_imgb_avatar_wrap: CircleImageView
    private lateinit var username_settings_form: TextView
    private lateinit var my_bio_settings_form: TextView
    lateinit var settings_form_profile_image_layout: RelativeLayout

    /**
     * With a stored URL, the initial label is hidden and Glide loads the image into the avatar
     * with ProfileImageRequestListener attached. Without one, the first character of profile_name
     * is shown uppercased on a color Utility picks from that character, so maria shows M. A null
     * name leaves the label as it was.
     */
    fun setProfileImage() {
        PreferencesUtility.image_url?.also {
            settings_profile_image_label.visibility = View.GONE
            Glide
                .with(this)
                .load(it)
                .listener(ProfileImageRequestListener(it, this))
                .into(imgb_avatar_wrap)
        } ?: run {
            // no uploaded image: show the initial of the profile name instead
            imgb_avatar_wrap.setImageDrawable(null)
            // Restores the tap to the options sheet, since an earlier successful load may have
            // switched it to the viewer.
            settings_form_profile_image_layout.setOnClickListener { optionsDialog() }
            PreferencesUtility.profile_name?.let {
                settings_profile_image_label.visibility = View.VISIBLE
                settings_profile_image_label.text = it[0].toString().toUpperCase()
                default_imgb_avatar_wrap.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(it[0]))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Set schedule label if it exists
        if (PreferencesUtility.sch_pay_noti == 0) {
            // INVISIBLE rather than GONE keeps the badge's space, so the row does not shift when
            // the count returns.
            schedule_payment_notification_label.visibility = View.INVISIBLE
        } else {
            schedule_payment_notification_label.visibility = View.VISIBLE
            schedule_payment_notification_label.text =
                PreferencesUtility.sch_pay_noti.toString()
        }

        // retrieve information of the profile name and use it there.

        setProfileImage()

        PreferencesUtility.profile_name?.let {
            name_wrap.text = it
        }

        setUsername()

        PreferencesUtility.profile_bio?.let {
            my_bio_settings_form.text = it
        }

        // Both counts are set through post, so the text changes run from the UI thread's queue
        // after onResume returns.
        following_number.post {
            following_number.text = PreferencesUtility.following.toString()
        }
        follower_number.post {
            follower_number.text = PreferencesUtility.followers.toString()
        }

    }

    /**
     * Requests every needed permission in one dialog under PERMISSION_REQ_ID. From API 33 on,
     * takeIf returns null and listOfNotNull drops the storage entry.
     */
    private fun askPermission() {
        requestPermissions(
            listOfNotNull(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE.takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU }
            ).toTypedArray(),
            PERMISSION_REQ_ID
        )
    }

    internal fun checkSelfPermissions(): Boolean {
        // The checks short-circuit. The first missing permission triggers askPermission, which
        // requests them all at once, and the rest are not checked. Storage is checked and asked
        // for only below API 33: from there it is never granted.
        return checkSelfPermission(
            Manifest.permission.RECORD_AUDIO,
            PERMISSION_REQ_ID
        ) && checkSelfPermission(
            Manifest.permission.CAMERA,
            PERMISSION_REQ_ID
        ) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            PERMISSION_REQ_ID
        ))
    }

    /**
     * Returns true when the permission is granted. Otherwise it starts the full request and
     * returns false, so the caller learns the outcome only later, in onRequestPermissionsResult.
     */
    private fun checkSelfPermission(permission: String, requestCode: Int): Boolean {
        if (ContextCompat.checkSelfPermission(
                myContext,
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            askPermission()
            return false
        }
        return true
    }

    /**
     * Assigned in onCreateView and filled from preferences in onResume.
     */
    internal lateinit var following_number: TextView
    internal lateinit var follower_number: TextView

    lateinit var schedule_payment_notification_label: TextView
    var isPressed: Boolean = false
}
