/*
 * Shows one user's profile in a bottom sheet: name, handle, avatar or an initial on a coloured
 * circle, bio, live indicator, follower and following totals, and rows for block, kick,
 * kick-and-ban, report, admin toggle and send message. Kick, kick-and-ban, report, admin and
 * message taps only report a companion code and the uid to the host through
 * BottomSheetListener.onOptionClick, then dismiss. Block, unblock, follow and unfollow are carried
 * out here, writing Firestore documents, the local Room block table and the counts kept in
 * followers_number and PreferencesUtility. onAttach must run before onCreateView, because it
 * supplies the context and the listener.
 */
package qjh.liveauctionx.BottomSheet

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.shreyaspatil.MaterialDialog.AbstractDialog
import com.shreyaspatil.MaterialDialog.MaterialDialog
import com.shreyaspatil.MaterialDialog.interfaces.DialogInterface
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Block.BlocksDao
import qjh.liveauctionx.Block.Blocks
import qjh.liveauctionx.Enums.EnumsFollow
import qjh.liveauctionx.Enums.EnumsMsg
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.Follow.FollowActivity
import qjh.liveauctionx.LiveStreaming.VideoActivity
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

/**
 * The flags only pick what is shown. isHost false hides kick, kick-and-ban and add-admin. isHost
 * and isMine together also hide report. isMine hides send message. showTop shows the follow
 * header. blockView skips all wiring below the avatar.
 */
class BottomSheetProfile(val isHost: Boolean, val uid: String, val isMine: Boolean, val url: String?, val username: String, val name: String, val bio: String?, val isAdmin: Boolean = false, val showTop: Boolean = false, val blockView: Boolean = false) : BottomSheetDialogFragment() {
    /**
     * Null until the NUMFWER query returns. Follow and unfollow change the shown follower total
     * only once it holds a number.
     */
    private var followers_number: Int? = null
    /**
     * Assigned only in the non-blockView branch of onCreateView, and read only by code set up in
     * that branch.
     */
    lateinit var blocksDao: WeakReference<BlocksDao>
    /**
     * Set in onAttach. If it has been cleared by the time onCreateView runs, the bare inflated
     * layout is returned with nothing filled in.
     */
    private lateinit var mContext: WeakReference<Context?>
    /**
     * Set from the local block table when the sheet opens. The confirm dialog flips it, and it
     * decides which branch the next tap takes.
     */
    var isBlock: Boolean = false
    /**
     * Taken from the host context in onAttach. Each action row calls it with a companion code, and
     * the calls do nothing while it is null.
     */
    private var mBottomSheetListener: WeakReference<BottomSheetListener?>? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_bottom_sheet_profile, container, false)
        // Without a context, none of the fields, listeners or queries below are set up.
        val context = mContext.get() ?: return view


        view.findViewById<AppCompatTextView>(R.id.name_profile).text = name
        view.findViewById<AppCompatTextView>(R.id.username_profile).text = "@$username"

        // With a url, the initial label is hidden and Glide loads the picture. A failed load falls
        // back to the same initial display as a null url, and a successful load makes the avatar
        // area open a full-screen viewer.
        if (url != null) {
            view.findViewById<TextView>(R.id.settings_profile_image_label).visibility = View.GONE
            Glide.with(this)
                    .load(url)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                        ): Boolean {
                            // Glide calls back asynchronously, so the views are looked up on the
                            // fragment's current view with safe calls; if the fragment has no view
                            // by then, nothing changes.
                            this@BottomSheetProfile.view?.findViewById<CircleImageView?>(R.id.imgb_avatar_wrap)?.setImageDrawable(null)
                            val profileName = name
                            this@BottomSheetProfile.view?.findViewById<TextView?>(R.id.settings_profile_image_label)?.visibility = View.VISIBLE
                            // Expects a non-empty name. For "alice" the label reads "A", while the
                            // colour comes from the untransformed first character 'a'.
                            this@BottomSheetProfile.view?.findViewById<TextView?>(R.id.settings_profile_image_label)?.text = profileName[0].toString().uppercase(Locale.getDefault())
                            this@BottomSheetProfile.view?.findViewById<CircleImageView?>(R.id.default_imgb_avatar_wrap)?.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(profileName[0]))
                            // Returning false lets Glide go on with its own failure handling for
                            // the target.
                            return false
                        }

                        override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                        ): Boolean {
                            // The tap handler is attached only after an image has loaded, so
                            // tapping an avatar that has no picture does nothing.
                            this@BottomSheetProfile.view?.findViewById<RelativeLayout>(R.id.settings_form_profile_image_layout)?.setSafeOnClickListener {
                                StfalconImageViewer.Builder(requireContext(), listOf(url), object : ImageLoader<String> {
                                    override fun loadImage(imageView: ImageView, image: String) {
                                        Glide.with(this@BottomSheetProfile)
                                                .load(image)
                                                .into(imageView)
                                    }
                                }).show()
                            }
                            // Returning false lets Glide put the drawable into the avatar view
                            // itself.
                            return false
                        }
                    })
                    .into(view.findViewById<CircleImageView>(R.id.imgb_avatar_wrap))
        } else {
            // With no url, the same initial-on-a-colour fallback is used as in onLoadFailed.
            view.findViewById<CircleImageView>(R.id.imgb_avatar_wrap).setImageDrawable(null)
            val profileName = name
            view.findViewById<TextView>(R.id.settings_profile_image_label).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.settings_profile_image_label).text = profileName[0].toString().uppercase(Locale.getDefault())
            view.findViewById<CircleImageView>(R.id.default_imgb_avatar_wrap).setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(profileName[0]))
        }

        // In this mode the follow button and the bottom area are hidden, and no DAO, Firestore
        // query or click handler is set up.
        if (blockView) {
            view.findViewById<Button>(R.id.profile_button).visibility = View.INVISIBLE
            view.findViewById<LinearLayout>(R.id.bottom_total_view).visibility = View.INVISIBLE
        } else {

            blocksDao = WeakReference(BlockRoomDatabase.getDatabase(context).blockDao())

            // Initialised here because the follow, unfollow and count code below reads and writes
            // PreferencesUtility.
            PreferencesUtility.init(context)

            // The block row stays hidden until the local lookup finishes, so a tap cannot act on
            // the default isBlock of false. A stored row for uid means the user is blocked.
            GlobalScope.launch(Dispatchers.Main) {
                view.findViewById<TextView>(R.id.btm_block).visibility = View.INVISIBLE
                isBlock = blocksDao.get()?.getBlock(uid) != null
                view.findViewById<TextView>(R.id.btm_block).text = if (isBlock) "Unblock" else "Block"
                view.findViewById<TextView>(R.id.btm_block).visibility = View.VISIBLE
            }

            // The live animation is shown only when a LIVE document keyed by this uid exists;
            // otherwise it keeps its layout visibility.
            FirebaseFirestore.getInstance().collection("LIVE").document(uid).get().addOnSuccessListener {
                if (it.exists()) {
                    view.findViewById<LottieAnimationView>(R.id.live_notification).visibility = View.VISIBLE
                }
            }

            // The dialog's title, message and confirm button follow isBlock at the moment of the
            // tap.
            view.findViewById<TextView>(R.id.btm_block)?.setSafeOnClickListener {

                this.activity?.let { activity ->

                    val action = if (isBlock) "Unblock" else "Block"
                    val content = if (isBlock) {
                        "You get to see each other profile"
                    } else {
                        "You will unfollow user and not be able see their message and live streaming."
                    }

                    // Example: with isBlock false and username "bob", the title is "Block @bob"
                    // and the confirm button reads "Block".
                    val builder = MaterialDialog.Builder(activity)
                    builder.setTitle("$action @$username")
                    builder.setMessage(content)
                    builder.setPositiveButton(action, object : AbstractDialog.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, which: Int) {
                            // The listener hears about the block or unblock once it is confirmed.
                            mBottomSheetListener?.get()?.onOptionClick(if (isBlock) UN_BLOCK_USER else BLOCK_USER, uid)
                            // Built before the branch but used only when a block is being
                            // inserted.
                            val blocks = Blocks(uid, this@BottomSheetProfile.name, System.currentTimeMillis(), username, url)
                            // Unblocking removes uid from the "b" array on the signed-in user's
                            // USERS document. Blocking first unfollows, then adds uid to that
                            // array. Both need a signed-in user.
                            if (isBlock) {
                                FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).update(mapOf("b" to FieldValue.arrayRemove(uid)))
                                view.findViewById<TextView>(R.id.btm_block)?.text = "Block"
                            } else {
                                unfollowUser(context)
                                FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).update(mapOf("b" to FieldValue.arrayUnion(uid)))
                                view.findViewById<TextView>(R.id.btm_block)?.text = "Unblock"
                            }

                            // Both branches test the same old value of isBlock, and the flip
                            // happens only here, after the Firestore writes and the label change
                            // have used it.
                            if (isBlock) {
                                blocksDao.get()?.delete(uid)
                                isBlock = false

                            } else {
                                blocksDao.get()?.insert(blocks)
                                isBlock = true
                            }
                            // Once blocked, the follow button and both follow lists are disabled.
                            // Unblocking enables them again.
                            view.findViewById<Button>(R.id.profile_button)?.isEnabled = !isBlock
                            view.findViewById<LinearLayout>(R.id.following_cell)?.isEnabled = !isBlock
                            view.findViewById<LinearLayout>(R.id.follower_cell)?.isEnabled = !isBlock


                            dialogInterface.dismiss()
                        }
                    })
                    builder.setNegativeButton("Cancel", object : AbstractDialog.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, which: Int) {
                            dialogInterface.dismiss()
                        }
                    })
                    builder.build().show()
                }
            }

            // This row and the four below each report their own code with the viewed uid, then
            // close the sheet.
            view.findViewById<TextView>(R.id.btm_kick).setSafeOnClickListener {
                mBottomSheetListener?.get()?.onOptionClick(KICK_USER, uid)
                dismiss()
            }

            view.findViewById<TextView>(R.id.btm_kick_ban).setSafeOnClickListener {
                mBottomSheetListener?.get()?.onOptionClick(KICK_BAN_USER, uid)
                dismiss()
            }

            view.findViewById<TextView>(R.id.btm_report).setSafeOnClickListener {
                mBottomSheetListener?.get()?.onOptionClick(REPORT, uid)
                dismiss()
            }

            view.findViewById<TextView>(R.id.btm_add_admin).setSafeOnClickListener {
                // The code depends on the isAdmin passed in, matching the "Remove Admin" or "Add
                // Admin" label set below.
                mBottomSheetListener?.get()?.onOptionClick(if (isAdmin) REMOVE_ADMIN else ADD_ADMIN, uid)
                dismiss()
            }

            view.findViewById<TextView>(R.id.btm_send_message).setSafeOnClickListener {
                mBottomSheetListener?.get()?.onOptionClick(SEND_MESSAGE, uid)
                dismiss()
            }

            // A non-host sees no moderation rows. A host looking at their own profile also loses
            // report.
            if (!isHost) {
                view.findViewById<TextView>(R.id.btm_kick).visibility = View.GONE
                view.findViewById<TextView>(R.id.btm_kick_ban).visibility = View.GONE
                view.findViewById<TextView>(R.id.btm_add_admin).visibility = View.GONE
            } else if (isMine) {
                view.findViewById<TextView>(R.id.btm_add_admin).visibility = View.GONE
                view.findViewById<TextView>(R.id.btm_kick).visibility = View.GONE
                view.findViewById<TextView>(R.id.btm_kick_ban).visibility = View.GONE
                view.findViewById<TextView>(R.id.btm_report).visibility = View.GONE
            }

            view.findViewById<TextView>(R.id.btm_add_admin).text = if (isAdmin) "Remove Admin" else "Add Admin"

            view.findViewById<LinearLayoutCompat>(R.id.profile_top_layout).visibility = if (showTop) View.VISIBLE else View.GONE

            view.findViewById<TextView>(R.id.btm_send_message).visibility = if (isMine) View.GONE else View.VISIBLE

            // The follow header is always hidden when the viewed uid is the signed-in user,
            // whatever showTop says.
            if (uid == FirebaseAuth.getInstance().currentUser!!.uid) {
                view.findViewById<LinearLayoutCompat>(R.id.profile_top_layout).visibility = View.GONE
            }

            // The follow button stays hidden unless showTop is set and the profile is not the
            // viewer's own. It then appears only once the FING lookup answers.
            view.findViewById<Button>(R.id.profile_button).visibility = View.INVISIBLE
            if (showTop && !isMine) {
                // A FING document for uid under the signed-in user's USERS document means the
                // viewer already follows this user.
                FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("FING").document(uid).get().addOnSuccessListener {
                    this.view?.findViewById<Button>(R.id.profile_button)?.visibility = View.VISIBLE
                    if (it.exists()) {
                        this.view?.findViewById<Button>(R.id.profile_button)?.text = "Following"
                        this.view?.findViewById<Button>(R.id.profile_button)?.setTextColor(Color.DKGRAY)
                        this.view?.findViewById<Button>(R.id.profile_button)?.setBackgroundColor(Color.WHITE)
                    } else {
                        this.view?.findViewById<Button>(R.id.profile_button)?.text = "Follow"
                        this.view?.findViewById<Button>(R.id.profile_button)?.setTextColor(Color.WHITE)
                        this.view?.findViewById<Button>(R.id.profile_button)?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    }
                    // The tap decides by the button's current text, so a button that reads
                    // "Following" unfollows and any other text follows.
                    this.view?.findViewById<Button>(R.id.profile_button)?.setSafeOnClickListener {

                        val buttonText = this.view?.findViewById<Button>(R.id.profile_button)?.text
                        if (buttonText != null) {
                            if (buttonText == "Following") {
                                unfollowUser(context)
                            } else {

                                // Only when the viewed user is the broadcaster recorded by
                                // VideoActivity is a message added to that broadcaster's GC
                                // collection under LIVE.
                                val broadcasterFirebaseUid = VideoActivity.broadcasterFirebaseUid
                                if (broadcasterFirebaseUid != null) {
                                    if (broadcasterFirebaseUid == uid) {
                                        val profileName = PreferencesUtility.profile_name
                                        val savedUsername = PreferencesUtility.username
                                        // If the stored profile name or username is null, the
                                        // literal "opps error" is written in its place.
                                        val msg = mutableMapOf(
                                                "m" to "has follow you.",
                                                "name" to (profileName ?: "opps error"),
                                                "um" to (savedUsername ?: "opps error"),
                                                "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                                                "ty" to EnumsMsg.MSG.type,
                                                "t" to FieldValue.serverTimestamp())

                                        val ref = FirebaseFirestore.getInstance().collection("LIVE")
                                                .document(broadcasterFirebaseUid)
                                                .collection("GC")
                                        ref.add(msg)
                                    }

                                }
                                // The button shows "Following" right away. The Firestore writes
                                // below are not awaited, so the UI does not wait for them to
                                // succeed.
                                this.view?.findViewById<Button>(R.id.profile_button)?.text = "Following"
                                this.view?.findViewById<Button>(R.id.profile_button)?.setTextColor(Color.DKGRAY)
                                this.view?.findViewById<Button>(R.id.profile_button)?.setBackgroundColor(Color.WHITE)

                                // Two merged writes: a FING document for uid under the viewer, and
                                // an FWER document for the viewer under uid. Each holds the other
                                // user's uid and a server timestamp.
                                FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("FING").document(uid).set(mapOf("uid" to uid, "t" to FieldValue.serverTimestamp()), SetOptions.merge())
                                FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("FWER").document(FirebaseAuth.getInstance().currentUser!!.uid).set(mapOf("uid" to FirebaseAuth.getInstance().currentUser!!.uid, "t" to FieldValue.serverTimestamp()), SetOptions.merge())

                                // Example: if NUMFWER gave 12, the shown follower total becomes
                                // 13. If the query has not returned, the text is left alone.
                                if (followers_number != null) {
                                    followers_number = followers_number!! + 1
                                    this.view?.findViewById<AppCompatTextView?>(R.id.follower_number)?.text = followers_number.toString()
                                }

                                // The viewer's cached following count rises by one. onResume shows
                                // it when the sheet is the viewer's own profile.
                                PreferencesUtility.following += 1
                            }
                        }
                    }
                }
            }


            if (bio == null) {
                view.findViewById<LinearLayout>(R.id.bio_profile_form).visibility = View.GONE
            } else {
                view.findViewById<LinearLayout>(R.id.bio_profile_form).visibility = View.VISIBLE
                view.findViewById<AppCompatTextView>(R.id.bio_profile).text = bio
            }

            // Both follow cells open FollowActivity for the viewed uid, differing only in the type
            // extra.
            view.findViewById<LinearLayout>(R.id.follower_cell).setSafeOnClickListener {
                val intent = Intent(context, FollowActivity::class.java)
                intent.putExtra(FollowActivity.ROOM_UID, uid)
                intent.putExtra(FollowActivity.FOLLOW_TYPE, EnumsFollow.FOLLOWERS.type)
                startActivity(intent)
            }

            view.findViewById<LinearLayout>(R.id.following_cell).setSafeOnClickListener {
                val intent = Intent(context, FollowActivity::class.java)
                intent.putExtra(FollowActivity.ROOM_UID, uid)
                intent.putExtra(FollowActivity.FOLLOW_TYPE, EnumsFollow.FOLLOWING.type)
                startActivity(intent)
            }

            // Blank until the two count queries below fill them in.
            view.findViewById<AppCompatTextView?>(R.id.follower_number)?.text = ""
            view.findViewById<AppCompatTextView?>(R.id.following_number)?.text = ""

            // The follower total is the sum of "num" over every NUMFWER document, counting a
            // missing field as 0. Example: documents with 3, 5 and no num give 8. It is kept in
            // followers_number so follow taps can adjust it.
            FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("NUMFWER").get().addOnSuccessListener {
                var total = 0
                for (i in it.documents) {
                    total += i.getLong("num")?.toInt() ?: 0
                }
                followers_number = total
                this.view?.findViewById<AppCompatTextView?>(R.id.follower_number)?.text = total.toString()


                if (isMine) {
                    PreferencesUtility.followers = total
                }
            }

            // Same summing over NUMFING. The total is shown, and cached for the viewer's own
            // profile, but not kept in a field.
            FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("NUMFING").get().addOnSuccessListener {
                var total = 0
                for (i in it.documents) {
                    total += i.getLong("num")?.toInt() ?: 0
                }
                this.view?.findViewById<AppCompatTextView?>(R.id.following_number)?.text = total.toString()


                if (isMine) {
                    PreferencesUtility.following = total
                }
            }
        }


        return view

    }

    /**
     * For the viewer's own profile, the cached PreferencesUtility counts replace whatever the
     * queries last showed, each time the sheet resumes.
     */
    override fun onResume() {
        super.onResume()
        if (isMine) {
            this.view?.findViewById<AppCompatTextView?>(R.id.following_number)?.text = PreferencesUtility.following.toString()
            this.view?.findViewById<AppCompatTextView?>(R.id.follower_number)?.text = PreferencesUtility.followers.toString()
        }
    }

    /**
     * Used by the "Following" tap and by the block confirmation. It resets the button to its
     * Follow style and deletes the viewer's FING document for uid and uid's FWER document for the
     * viewer, without awaiting either delete.
     */
    fun unfollowUser(context: Context) {
        // Read before the next line overwrites the label, because it is the only record of whether
        // a follow was being undone.
        val wasFollowing = this.view?.findViewById<Button>(R.id.profile_button)?.text == "Following"
        this.view?.findViewById<Button>(R.id.profile_button)?.text = "Follow"
        this.view?.findViewById<Button>(R.id.profile_button)?.setTextColor(Color.WHITE)
        this.view?.findViewById<Button>(R.id.profile_button)?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
        FirebaseFirestore.getInstance().collection("USERS").document(FirebaseAuth.getInstance().currentUser!!.uid).collection("FING").document(uid).delete()
        FirebaseFirestore.getInstance().collection("USERS").document(uid).collection("FWER").document(FirebaseAuth.getInstance().currentUser!!.uid).delete()

        // The counts drop only for a user followed until now; the visible one only if NUMFWER has
        // loaded.
        if (wasFollowing && view!!.findViewById<TextView?>(R.id.follower_number) != null && followers_number != null) {
            followers_number = followers_number!! - 1
            this.view?.findViewById<AppCompatTextView?>(R.id.follower_number)?.text = followers_number.toString()
        }

        // Blocking a user who was not followed leaves the cached following count as it was.
        if (wasFollowing) PreferencesUtility.following -= 1
    }

    /**
     * The host context is stored weakly for both the context and the listener. A host that does
     * not implement BottomSheetListener makes attach throw a ClassCastException carrying the
     * context's string.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = WeakReference(context)
        try {
            this.mBottomSheetListener = WeakReference(context as BottomSheetListener?)
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString())
        }
    }

    /**
     * index is one of the companion codes, and uid is the profile the sheet was opened for.
     */
    interface BottomSheetListener {
        fun onOptionClick(index: Int, uid: String)
    }

    companion object {

        /**
         * The eight distinct codes 0 to 7 passed to onOptionClick. BLOCK_USER and UN_BLOCK_USER
         * are sent only after the block dialog is confirmed.
         */
        val KICK_USER = 0
        val KICK_BAN_USER = 1
        val REPORT = 2
        val SEND_MESSAGE = 3
        val BLOCK_USER = 4
        val UN_BLOCK_USER = 5
        val ADD_ADMIN = 6
        val REMOVE_ADMIN = 7
    }
}
