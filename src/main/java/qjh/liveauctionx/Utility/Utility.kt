/*
 * Gathers helpers used across the app's screens: string and CSV conversion, calendar and hour
 * formatting, rank lookup, profile image display, and Firestore-backed navigation into reports,
 * profile sheets, chat rooms and live streams. The Firestore helpers read a document, map its
 * short field keys into models or Intent extras, and then either call a callback or start an
 * activity. The only mutable state held here is the isLoading flag, which gates loadChatRoom.
 * Where these helpers need the current user's uid they read FirebaseAuth's currentUser with !!, so
 * they must only run while a user is signed in.
 */
package qjh.liveauctionx.Utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import de.hdodenhof.circleimageview.CircleImageView
import io.agora.rtc.Constants
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import qjh.liveauctionx.BottomSheet.BottomSheetProfile
import qjh.liveauctionx.Bundle.BundleModel
import qjh.liveauctionx.Chats.ChatRoomActivity
import qjh.liveauctionx.Conversation.ConversationRoomDatabase
import qjh.liveauctionx.Enums.EnumsExplore
import qjh.liveauctionx.Enums.EnumsRank
import qjh.liveauctionx.Explore.ExploreModel
import qjh.liveauctionx.Explore.LiveStreamingModel
import qjh.liveauctionx.LiveStreaming.VideoActivity
import qjh.liveauctionx.R

object Utility {

    /**
     * Shared by every caller because the object is a singleton. loadChatRoom sets it before its
     * fetch and clears it when the fetch completes, so a second call while a fetch is in flight
     * returns at once.
     */
    var isLoading = false

    /**
     * Joins the non-empty entries with commas and drops empty strings entirely, so ["a", "", "b"]
     * gives "a,b" and an all-empty array gives "". count only records whether an entry has been
     * written yet, which decides whether the next one needs a leading comma.
     */
    fun convertCSV(array: Array<String>): String {
        var count = 0
        var string = ""
        for (s in array) {
            if (s == "") continue

            if (count == 0) {
                string += s
                count++
            } else {
                string += ",$s"
            }
        }

        return string
    }

    /**
     * Mutates the passed list in place and returns that same instance, with every empty string
     * moved to the end and the other entries kept in order. Walking from the last index down means
     * each "" appended at the end lands past the current position and is never revisited. For ["",
     * "a", ""] the pass leaves ["a", "", ""].
     */
    fun moveEmptyStringBehind(array: ArrayList<String>) : ArrayList<String> {
        if (array.size == 0) return array
        for (position in array.size - 1 downTo 0) {
            if (array[position] != "") continue
            array.removeAt(position)
            array.add("")
        }

        return array
    }

    /**
     * Inverse of convertCSV: "a,b" becomes ["a", "b"]. A null input gives a one-element array
     * holding "", the same shape split gives for an empty string, so callers always get at least
     * one element.
     */
    fun convertString(csv: String?): Array<String> {
        return csv?.split(",")?.toTypedArray() ?: arrayOf("")
    }

    /**
     * Counts calendar days between two dates and ignores the time of day. The result is never
     * negative, whatever order the arguments come in.
     */
    fun daysBetween(day1: Calendar, day2: Calendar): Int{
        // Cloned because the cross-year branch moves dayOne back with add(), which would otherwise
        // change the caller's Calendar.
        var dayOne = day1.clone() as Calendar
        var dayTwo = day2.clone() as Calendar
        return if (dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR)) {
            Math.abs(dayOne.get(Calendar.DAY_OF_YEAR) - dayTwo.get(Calendar.DAY_OF_YEAR))
        } else {
            // Puts the later year in dayOne so the loop below only has to step backwards.
            if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
                //swap them
                val temp = dayOne
                dayOne = dayTwo
                dayTwo = temp
            }
            var extraDays = 0
            val dayOneOriginalYearDays = dayOne.get(Calendar.DAY_OF_YEAR)
            // Each step back adds the full length of the year just entered. After the loop,
            // extraDays holds the days from the start of dayTwo's year to the start of dayOne's
            // original year.
            while (dayOne.get(Calendar.YEAR) > dayTwo.get(Calendar.YEAR)) {
                dayOne.add(Calendar.YEAR, -1)
                // getActualMaximum() important for leap years
                extraDays += dayOne.getActualMaximum(Calendar.DAY_OF_YEAR)
            }
            // Example: dayTwo is day 365 of a leap year and dayOne is day 5 of the next year. The
            // loop adds 366 once, giving 366 - 365 + 5 = 6.
            extraDays - dayTwo.get(Calendar.DAY_OF_YEAR) + dayOneOriginalYearDays // minus fractional year at end
        }
    }

    /**
     * Shows a text prompt. On Report, it adds a document to the REPORT collection holding the
     * reporter's uid, the reported uid, a server timestamp, the typed reason and ty 0. The add is
     * not awaited and has no listeners, so the user never sees whether the write succeeded.
     */
    fun openReportDialog(uid: String, context: Context) {
        val dialog = MaterialAlertDialogBuilder(context)
        dialog.setTitle("Report user/bug")
        val dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_chat_request, null)
        val categoryEditText = dialogLayout.findViewById<EditText>(R.id.categoryEditText)
        categoryEditText.hint = "Write a reason"
        dialog.setView(dialogLayout)

        dialog.setPositiveButton("Report") { dialogInterface, _ ->
            var isValidData = true
            val newCategory = categoryEditText.text

            // A blank reason, empty or whitespace only, is flagged on the field and no report is
            // written.
            if (newCategory.isBlank() || newCategory.toString() == "") {
                categoryEditText.error = "Write something"
                isValidData = false
            }

            if (!isValidData) return@setPositiveButton
            //report
            FirebaseFirestore.getInstance()
                .collection("REPORT")
                .add(
                    mapOf<String, Any>(
                        "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                        "ouid" to uid,
                        "t" to FieldValue.serverTimestamp(),
                        "n" to newCategory.toString(),
                        "ty" to 0
                    )
                )

            if (isValidData) {
                dialogInterface.dismiss()
            }
        }

        dialog.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel() // when click negative button that close dialog
        }

        dialog.show()
    }

    /**
     * Opens the system share chooser with the app's invitation text.
     */
    fun shareApp(context: Context) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text))
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_app_title)))
    }

    /**
     * Picks a fallback avatar background from the first letter, ignoring case. Letters are mostly
     * paired onto one colour, v through z share profile_11, and any character not listed, such as
     * a digit or symbol, gets profile_1. Returns a colour resource ID, not a colour value.
     */
    fun getDefaultProfileImageColor(initial: Char): Int {
        return when (initial.lowercaseChar()) {
            'a' -> R.color.profile_1
            'b' -> R.color.profile_1

            'c' -> R.color.profile_2
            'd' -> R.color.profile_2

            'e' -> R.color.profile_3
            'f' -> R.color.profile_3

            'g' -> R.color.profile_4
            'h' -> R.color.profile_4

            'i' -> R.color.profile_5
            'j' -> R.color.profile_5

            'k' -> R.color.profile_6
            'n' -> R.color.profile_6

            'm' -> R.color.profile_7
            'o' -> R.color.profile_7

            'p' -> R.color.profile_8
            'q' -> R.color.profile_8

            'r' -> R.color.profile_9
            's' -> R.color.profile_9

            't' -> R.color.profile_10
            'u' -> R.color.profile_10

            'v', 'w','x','y','z' -> R.color.profile_11

            else -> R.color.profile_1
        }
    }

    /**
     * Reads seven per-day flags into an array indexed Monday = 0 through Sunday = 6, the same
     * order indexToDay uses. A missing field counts as false.
     */
    fun convertBooleanArray(doc: DocumentSnapshot): BooleanArray {
        val array = BooleanArray(7)
        array[0] = doc.getBoolean("mona") ?: false
        array[1] = doc.getBoolean("tuesa") ?: false
        array[2] = doc.getBoolean("weda") ?: false
        array[3] = doc.getBoolean("thura") ?: false
        array[4] = doc.getBoolean("fria") ?: false
        array[5] = doc.getBoolean("sata") ?: false
        array[6] = doc.getBoolean("suna") ?: false

        return array
    }

    /**
     * Takes values that have already been extracted rather than a document, and returns null only
     * when uid is null. price is narrowed with toInt, so a value outside the Int range wraps.
     */
    fun convertDocToExploreModel(
        category: Int,
        type: Int,
        uid: String?,
        title: String,
        about_me: String,
        info: String,
        username: String,
        price: Long,
        time_stamp: Timestamp,
        image_urls: ArrayList<String>,
        video_urls: ArrayList<String>?,
        number_of_views: Int
    ): ExploreModel? {
        if (uid == null) return null

        return ExploreModel(
            category,
            type,
            uid,
            title,
            about_me,
            info,
            username,
            price.toInt(),
            number_of_views,
            time_stamp,
            image_urls,
            video_urls
        )
    }

    /**
     * Maps a bundle document to BundleModel and passes the document ID as the model's first
     * argument. Every field except uid has a default: ty falls back to EnumsExplore.BUNDLES.type,
     * title and description to "error", views and price to 0, and the timestamp to now. So only a
     * missing uid yields null.
     */
    fun convertDocToBundleModel(doc: DocumentSnapshot): BundleModel? {

        val uid: String? = doc.getString("uid")
        val type = doc.getLong("ty")?.toInt() ?: EnumsExplore.BUNDLES.type
        val title = doc.getString("title") ?: "error"
        val about_me = doc.getString("des") ?: "error"
        val number_of_views = doc.getLong("vws")?.toInt() ?: 0
        val price = doc.getLong("pr") ?: 0
        // Falls back to an empty list when "urls" is absent or is not an ArrayList. The element
        // types are not checked.
        val image_urls: ArrayList<String> = doc.get("urls") as? ArrayList<String> ?: arrayListOf()
        val time_stamp = doc.getTimestamp("t") ?: Timestamp.now()
        return if (uid == null) null else BundleModel(doc.id, 0, type, uid, title, about_me, price.toInt(), number_of_views, time_stamp,  image_urls, null)
    }

    /**
     * Turns a 0..23 hour into a 12-hour label: 0 gives "12 AM (Midnight)", 12 gives "12 PM", 9
     * gives "9 AM" and 15 gives "3 PM".
     */
    fun to12Hours(hour24: Int): String {
        return when(hour24) {
            12 -> "12 PM"
            0 ->  "12 AM (Midnight)"
            in 1..11 -> "$hour24 AM"
            else -> "${hour24 - 12} PM"
        }
    }

    /**
     * Inverse of to12Hours for hour12 in 1..12. 12 AM maps to 0, 12 PM stays 12 and other PM hours
     * add 12, so 3 PM gives 15.
     */
    fun to24Hours(hour12: Int, isAM: Boolean) : Int {
        return if (isAM) {
            if (hour12 == 12) 0 else hour12
        } else {
            if (hour12 == 12) 12 else hour12 + 12
        }
    }

    /**
     * Uses the same Monday-first indexing as convertBooleanArray. Any index outside 0..6 yields
     * "error".
     */
    fun indexToDay(index: Int): String {
        return when(index) {
            0 -> "Monday"
            1 -> "Tuesday"
            2 -> "Wednesday"
            3 -> "Thursday"
            4 -> "Friday"
            5 -> "Saturday"
            6 -> "Sunday"
            else -> "error"
        }
    }
    
    /**
     * Locale.ENGLISH keeps month abbreviations and the AM/PM marker in English on every device.
     * The time zone is the device default, which SimpleDateFormat uses when none is set.
     */
    fun convertTimeStamp(date: Date): String {
        return SimpleDateFormat("dd MMM yyyy h:mm a", Locale.ENGLISH).format(date)
    }

    /**
     * Formats a time range and repeats the date on the end only when the end falls on a different
     * calendar day from the start.
     */
    fun convertTimeStampSchedule(from: Date, to: Date): String {
        val calendar = Calendar.getInstance()
        calendar.time = from
        // year * 1000 + day of year gives a distinct integer for each calendar day, because day of
        // year never exceeds 366. Day 45 of year Y becomes Y * 1000 + 45.
        val fromDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
        calendar.time = to
        val toDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
        val fromStr = SimpleDateFormat("dd MMM yyyy h:mm a", Locale.ENGLISH).format(from)
        // The full date is compared. When it matches, the end shows just the time, as in
        // "... 2:00 PM - 4:00 PM".
        if (toDay == fromDay) {
            return fromStr + " - " + SimpleDateFormat("h:mm a", Locale.ENGLISH).format(to)
        }
        return fromStr + " - " + SimpleDateFormat("dd MMM yyyy h:mm a", Locale.ENGLISH).format(to)
    }

    /**
     * Each rank is a half-open band running from its own EnumsRank points up to, but not
     * including, the next rank's points. Anything below VIP's threshold is "Beginner", and
     * anything at or above CRAZY_RICH_ASIAN's threshold has no upper bound.
     */
    fun getRank(p: Int): String {
        return if (p in EnumsRank.VIP.points until EnumsRank.BOSS.points) {
            "VIP"
        } else if (p in EnumsRank.BOSS.points until EnumsRank.YOLO.points) {
            "BOSS"
        } else if (p in EnumsRank.YOLO.points until EnumsRank.BALLER.points) {
            "YOLO"
        } else if (p in EnumsRank.BALLER.points until EnumsRank.CRAZY_RICH_ASIAN.points) {
            "BALLER"
        } else if (p >= EnumsRank.CRAZY_RICH_ASIAN.points) {
            "CRAZY RICH ASIAN"
        } else {
            "Beginner"
        }
    }

    /**
     * Uses exactly the same bands as getRank but returns the raw resource for the rank. The two
     * must change together or a label and its resource will stop matching.
     */
    fun getRankRawID(p: Int): Int {
        return if (p in EnumsRank.VIP.points until EnumsRank.BOSS.points) {
            R.raw.vip
        } else if (p in EnumsRank.BOSS.points until EnumsRank.YOLO.points) {
            R.raw.boss
        } else if (p in EnumsRank.YOLO.points until EnumsRank.BALLER.points) {
            R.raw.yolo
        } else if (p in EnumsRank.BALLER.points until EnumsRank.CRAZY_RICH_ASIAN.points) {
            R.raw.baller
        } else if (p >= EnumsRank.CRAZY_RICH_ASIAN.points) {
            R.raw.crazy_rich_asian
        } else {
            R.raw.begineer
        }
    }

    /**
     * Shows a remote avatar when image_url is set, and otherwise a coloured circle holding the
     * uppercased first letter of profile_name. profile_name must be non-empty, because both
     * fallback paths index its first character.
     */
    fun setProfileImage(
        context: Context,
        image_url: String?,
        profile_name: String,
        profileLabel: TextView,
        profileImage: CircleImageView,
        backgroundImage: CircleImageView
    ) {


        if (image_url != null) {
            profileLabel.visibility = View.GONE

            // The image loads asynchronously and the label stays hidden until the request
            // resolves. If the load fails, onLoadFailed switches back to the letter avatar.
            Glide.with(context).load(image_url)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        profileImage.setImageDrawable(null)
                        profileLabel.visibility = View.VISIBLE
                        profileLabel.text =
                            profile_name[0].toString().uppercase()
                        backgroundImage.setCircleBackgroundColorResource( getDefaultProfileImageColor(profile_name[0])  )

                        // Returning false lets Glide carry on with its default handling of the
                        // target instead of treating the event as consumed.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        profileImage.setImageDrawable(resource)

                        return false
                    }

                }).into(profileImage)


            if (image_url != null) return
        }

        // Reached only when image_url is null, because the non-null path returns above.
        profileImage.setImageDrawable(null)
        profileLabel.visibility = View.VISIBLE
        profileLabel.text =
            profile_name[0].toString().uppercase()
        backgroundImage.setCircleBackgroundColorResource( getDefaultProfileImageColor(profile_name[0])  )
    }

    /**
     * Fetches the user's USERS document and shows a BottomSheetProfile built from it. callback
     * runs exactly once, after either success or failure, and whether or not the sheet could be
     * shown, so callers can clear a loading state either way.
     */
    fun openBottomSheetProfile(
        uid: String,
        isAdmin: Boolean = false,
        showTop: Boolean = false,
        isHost: Boolean = false,
        isMine: Boolean = false,
        supportFragmentManager: WeakReference<FragmentManager>,
        callback: () -> Unit
    ) {

        FirebaseFirestore.getInstance().collection("USERS").document(uid)
            .get()
            .addOnSuccessListener {

                val username: String = it.getString("um") ?: ""
                val name: String = it.getString("name") ?: username ?: "A"
                val image_url: String? = it.getString("u")
                val bio = it.getString("pbio")
                val blockedArrays = it.get("b") as? ArrayList<String>
                // True when the signed-in user's uid appears in the profile owner's "b" list. A
                // missing list counts as not blocked.
                val isBlockedByUser = blockedArrays?.contains(FirebaseAuth.getInstance().currentUser!!.uid) ?: false

                val bottomSheetProfile =
                    BottomSheetProfile(
                        isHost,
                        uid,
                        isMine,
                        image_url,
                        username,
                        name,
                        bio,
                        isAdmin,
                        showTop,
                        isBlockedByUser
                    )
                // A WeakReference does not keep the FragmentManager reachable. If it has been
                // cleared by the time the read finishes, no sheet is shown.
                supportFragmentManager.get()?.let { fragmentManager ->
                    bottomSheetProfile.show(
                        fragmentManager,
                        "BottomSheetProfile"
                    )
                }

                callback.invoke()
            }
            .addOnFailureListener {
                callback.invoke()

            }
    }

    /**
     * Builds an Int from bytes in little-endian order, shifting byte i left by 8 * i bits. Masking
     * with 0xff stops a negative byte from sign-extending into the higher bits. For example,
     * [0x01, 0x02] gives 1 or (2 shl 8) = 513.
     */
    fun littleEndianConversion(bytes: ByteArray): Int {
        var result = 0
        for (i in bytes.indices) {
            result = result or ((bytes[i].toInt() and 0xff) shl 8 * i)
        }
        return result
    }

    /**
     * Converts density-independent pixels to physical pixels using the display density, then
     * rounds to the nearest integer. 16 dp at density 2.0 gives 32.
     */
    fun dpToPixel(dip: Float, context: Context): Int {
        val r = context.resources

        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            r.displayMetrics
        ).roundToInt()
    }

    /**
     * Does nothing when the service lookup does not return an InputMethodManager. The view
     * supplies the window token that the keyboard is tied to.
     */
    fun hideKeyboard(view: View, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Fetches the user's USERS document and opens the chat room with it. The isLoading guard drops
     * repeated calls while a fetch is pending, and a failed read opens nothing.
     */
    fun loadChatRoom(activity: Activity, uid: String) {
        if (isLoading) return
        isLoading = true

        FirebaseFirestore.getInstance().collection("USERS")
            .document(uid)
            .get()
            .addOnSuccessListener {
                openChatRoomActivity(activity, uid, it)

            }.addOnCompleteListener {
                // Runs after both success and failure, so the guard is released whenever the read
                // finishes.
                isLoading = false
            }

    }

    /**
     * Builds and starts ChatRoomActivity for uid. The header extras come from the local Room
     * conversation when one exists, and otherwise from doc if it is given. With neither, the
     * activity starts with no chat extras.
     */
    fun openChatRoomActivity(activity: Activity, uid: String, doc: DocumentSnapshot? = null) {

        val conversationDao = ConversationRoomDatabase.getDatabase(
            activity
        ).conversationDao()

        // Set even when neither source supplies extras, so the static field still names this chat
        // partner.
        ChatRoomActivity.CURRENT_UID = uid

        val intent = Intent(activity, ChatRoomActivity::class.java)    //creating an intent

        // A direct, non-suspending DAO call. When it finds a stored conversation, that
        // conversation takes precedence over the fetched document.
        val conversation = conversationDao.getConversation(uid)
        conversation?.let {
            intent.putExtra(ChatRoomActivity.CHAT_ROOM_UID, it.uid)
            intent.putExtra(ChatRoomActivity.CHAT_ROOM_NAME, it.name)
            intent.putExtra(ChatRoomActivity.CHAT_ROOM_USERNAME, it.username)
            intent.putExtra(ChatRoomActivity.CHAT_ROOM_IMAGE_URL, it.image_url)
            intent.putExtra(ChatRoomActivity.CHAT_ROOM_IS_BLOCK_BY_USER, it.isBlock)
        }

        if (conversation == null && doc != null) {

            // CHAT_ROOM_UID comes from the document's own "uid" field here, not from the uid
            // parameter.
            val chatUid: String? = doc.getString("uid")
            val chatName: String? = doc.getString("name")
            val chatUsername: String? = doc.getString("um")
            val chatImageUrl: String? = doc.getString("u")
            val blockedArray: List<String> = doc.get("b")  as? List<String> ?: listOf()
            val isBlockedByUser: Boolean = blockedArray.contains(FirebaseAuth.getInstance().currentUser!!.uid)

            intent.putExtra(ChatRoomActivity.CHAT_ROOM_UID, chatUid)

            intent.putExtra(ChatRoomActivity.CHAT_ROOM_NAME, chatName)
            intent.putExtra(ChatRoomActivity.CHAT_ROOM_USERNAME, chatUsername)
            intent.putExtra(ChatRoomActivity.CHAT_ROOM_IMAGE_URL, chatImageUrl)
            intent.putExtra(ChatRoomActivity.CHAT_ROOM_IS_BLOCK_BY_USER, isBlockedByUser)

        }

        activity.startActivity(intent)
    }

    /**
     * Reads the LIVE document for uid. When entry is allowed, it records the view and hands the
     * caller a LiveStreamingModel and a VideoActivity intent without starting the activity. The
     * callback's Boolean is true only when the stream document does not exist, which lets callers
     * tell a missing stream from a failed read or a blocked user; both of those report false.
     * showMsg silences the failure and missing toasts but not the blocked one.
     */
    fun openLiveStreamVideo(context: Context
                            , uid: String
                            , showMsg: Boolean = true
                            , callback: (LiveStreamingModel?, Intent?, Boolean) -> Unit
    ) {

        FirebaseFirestore.getInstance().collection("LIVE")
            .document(uid)
            .get()
            .addOnCompleteListener {

                if (!it.isSuccessful) {
                    if (showMsg) {
                        Toast.makeText(context, "Please try again", Toast.LENGTH_LONG)
                            .show()
                    }
                    callback.invoke(null, null, false)

                    return@addOnCompleteListener
                }

                val snapshot = it.result!!

                if (!snapshot.exists()) {
                    if (showMsg) {
                        Toast.makeText(context, "Does not exist", Toast.LENGTH_LONG)
                            .show()
                    }
                    callback.invoke(null, null, true)

                } else {
                    // A user listed in the stream's "b" array is refused before any view is
                    // recorded.
                    val blocks = snapshot.get("b") as? ArrayList<String>
                    if (blocks?.contains(FirebaseAuth.getInstance().currentUser!!.uid) == true) {
                        Toast.makeText(context, "Cant enter", Toast.LENGTH_LONG)
                            .show()
                        callback.invoke(null, null, false)

                        return@addOnCompleteListener
                    }

                    val doc_uid = snapshot.id
                    // chid, u and t are required. If any is missing, the !! throws inside the
                    // listener and the callback never runs.
                    val channel = snapshot.getString("chid")!!
                    val profile_url = snapshot.getString("u")!!
                    val timestamp = snapshot.getTimestamp("t")!!
                    val topics = snapshot.getString("g")
                    val username = snapshot.getString("um")
                    val name = snapshot.getString("name")
                    val connect_id = snapshot.getString("csai")
                    val host_url = snapshot.getString("myu")
                    val short_link = snapshot.getString("slk")


                    val liveStreamingModel =
                        LiveStreamingModel(
                            EnumsExplore.LIVE_STREAM.type,
                            doc_uid,
                            channel,
                            profile_url,
                            timestamp,
                            topics
                        )

                    // Merge-sets an atomic +1 on LIVE/{id}/INFO/vws, so the counter document is
                    // created on the first view and concurrent viewers do not overwrite each
                    // other's counts. Neither write here is awaited, so the intent is handed back
                    // whether or not they succeed.
                    FirebaseFirestore.getInstance().collection("LIVE")
                        .document(doc_uid)
                        .collection("INFO")
                        .document("vws")
                        .set(
                            mapOf<String, Any>(
                                "vws" to FieldValue.increment(
                                    1
                                )
                            ), SetOptions.merge()
                        )


                    // The audience entry is keyed by the viewer's uid, so entering the same stream
                    // again updates one document rather than adding another. The name falls back
                    // from profile name to username to "A".
                    val viewMap = mutableMapOf<String, Any>(
                        "name" to (PreferencesUtility.profile_name ?: PreferencesUtility.username ?: "A"),
                        "t" to FieldValue.serverTimestamp()
                    )

                    // "u" is written only when a local image URL exists. Otherwise, because the
                    // write merges, any earlier value stays in place.
                    if (PreferencesUtility.image_url != null) {
                        viewMap["u"] = PreferencesUtility.image_url!!
                    }

                    FirebaseFirestore.getInstance().collection("LIVE")
                        .document(doc_uid)
                        .collection("AUD")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .set(
                            viewMap
                            , SetOptions.merge()
                        )


                    // CHANNEL carries the document ID, which is the uid passed in, while ROOM_NAME
                    // carries the chid value.
                    val intent = Intent(context, VideoActivity::class.java)
                    intent.putExtra("CHANNEL", doc_uid)
                    intent.putExtra("ROOM_NAME", channel)
                    VideoActivity.broadcasterFirebaseUid = doc_uid
                    intent.putExtra("PROFILE_URL", profile_url)
                    intent.putExtra("ROLE", Constants.CLIENT_ROLE_AUDIENCE)
                    intent.putExtra("USERNAME", username)
                    // True when the signed-in uid equals the stream's document ID.
                    intent.putExtra(
                        "IS_ADMIN"
                        , doc_uid == FirebaseAuth.getInstance().currentUser!!.uid
                    )
                    intent.putExtra("SHORT_LINK", short_link)
                    intent.putExtra("HOST_URL", host_url)
                    intent.putExtra("NAME", name)
                    intent.putExtra("CONNECT_ID", connect_id)
                    intent.putExtra(
                        "VIDEO_TYPE"
                        , liveStreamingModel.type
                    )

                    callback.invoke(liveStreamingModel, intent, false)
                }
            }
    }

}
