/*
 * Lets a broadcaster set up a live stream: pick a cover image, a tag and a room name over a
 * front-camera preview, then open the broadcast screen. The cover goes from the gallery picker to
 * onActivityResult, where Glide decodes it and it is compressed and uploaded to Firebase Storage.
 * Its download URL is stored in url and in preferences. url, tag and the room name field are the
 * shared state that startLiveStreamingNow checks before it creates a short dynamic link, writes
 * the stream's Firestore document and, after a countdown, opens VideoActivity. isClick guards
 * against a second start, and isCountdown blocks leaving during the countdown.
 */
package qjh.liveauctionx.LiveStreaming

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import io.agora.rtc.Constants

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

import qjh.liveauctionx.Block.BlockRoomDatabase
import qjh.liveauctionx.Enums.EnumsExplore
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.R
import qjh.liveauctionx.Settings.BioActivity
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

class CustomActivityLive : AppCompatActivity() {
    
    /**
     * True from a start tap until validation or link creation fails; while it is true, further
     * start taps only show a toast.
     */
    var isClick = false


    private var uploadTaskPhoto: UploadTask? = null

    /**
     * Cover download URL. It starts from the saved cover_url, falling back to image_url, so a user
     * with either saved can start without picking a new cover. It is replaced after each
     * successful upload.
     */
    private var url: String? = null
    /**
     * Stream tag. It stays null until restored from a non-empty preference or entered in the tag
     * dialog, and it is required to start.
     */
    var tag: String? = null
    private var uploadTask: UploadTask? = null
    /**
     * Becomes true once the countdown starts, and ExitCustomActivity does nothing while it is
     * true. A cleared reference reads as false.
     */
    private var isCountdown = WeakReference(false)


    companion object{
        const val TAG = "CustomActivityLive"
        const val VIDEO_TYPE = "VIDEO_TYPE"
        // Request code matched in onActivityResult; results with any other code are ignored there.
        private var IMAGE_PICK_CODE = 1000
        private var VIDEO_PICK_CODE = 1001
        private var PERMISSION_CODE = 100
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_live)

        PreferencesUtility.init(this)


        //Set edit text
        val roomEditText = findViewById<AppCompatEditText>(R.id.custom_room_name_edit_text)
        roomEditText.setText(PreferencesUtility.live_stream_title)

        //Set tag
        val tagPref = PreferencesUtility.live_stream_tag
        // An empty saved tag counts as none, so tag stays null and the button keeps its layout
        // text.
        if(tagPref != null && tagPref != ""){
            tag = tagPref
            val tagButton = findViewById<MaterialButton>(R.id.tag_button)
            tagButton.text = tag
        }



        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)


        url = PreferencesUtility.cover_url ?: PreferencesUtility.image_url

        if(url != null) {
            Glide.with(this)
                    .load(url)
                    .into(findViewById(R.id.live_cover_image_view))
        }


        val bioButton = findViewById<TextView>(R.id.bio_btn)
        bioButton.setSafeOnClickListener {
            this.runOnUiThread {
                val intent = Intent(this, BioActivity::class.java)
                startActivity(intent)
            }
        }


        //Background
        Glide.with(this)
                .load(R.drawable.concert_background)
                .into(findViewById(R.id.live_main_page_background))


        // Runs on the main executor once the provider future has completed, so get() returns
        // without blocking.
        cameraProviderFuture.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder()
                    .build()
            val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                    .build()
            val imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()

            // Binding to this activity's lifecycle lets CameraX start and stop the front camera
            // along with the activity, so onDestroy does not release it.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            // The preview shows frames only after its surface provider is attached to the
            // PreviewView.
            preview.setSurfaceProvider(findViewById<PreviewView>(R.id.customPreviewView).createSurfaceProvider())

        }, ContextCompat.getMainExecutor(this))



        // The concert background covers the screen for 1500 ms while the camera starts, then is
        // removed from the layout.
        Handler().postDelayed({
            this.runOnUiThread {
                findViewById<ImageView>(R.id.live_main_page_background).visibility = View.GONE
            }

        }, 1500)






        //Hide keyboard
        val keyboardOff = findViewById<View>(R.id.keyboard_detect_view)
        keyboardOff.setOnClickListener { v ->
            Utility.hideKeyboard(v, this)
        }

        //Cover
        val cover_card_view = findViewById<CardView>(R.id.cover_card_view)
        cover_card_view.setSafeOnClickListener{


            //WAIT UNTIL LOADING OFF
            if(findViewById<View>(R.id.cover_loading).visibility == View.VISIBLE){
                Toast.makeText(this@CustomActivityLive, "Uploading...", Toast.LENGTH_LONG).show()
                return@setSafeOnClickListener
            }

            //check runtime permission (from TIRAMISU storage is never granted; the picker needs none)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this@CustomActivityLive, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_DENIED) {
                    //permission denied
                    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    // When permission is denied, this tap only asks for it and does not open the
                    // picker.
                    requestPermissions(permissions, PERMISSION_CODE)
                } else {
                    //permission granted
                    pickImageFromGallery()
                }
            } else {
                //system OS < MARSHMALLOW, or TIRAMISU and later
                pickImageFromGallery()
            }
        }



        val start_streaming_btn = findViewById<MaterialButton>(R.id.start_streaming_button)
        start_streaming_btn.setSafeOnClickListener {
            // Blocks a second start while one is in progress. It is reset when validation or the
            // short link fails, so the user can fix the fields and retry.
            if(isClick){
                Toast.makeText(applicationContext, "Please wait", Toast.LENGTH_LONG).show()
                return@setSafeOnClickListener
            }
            // Set before the asynchronous link request, so taps that arrive before its result are
            // rejected.
            isClick = true
            startLiveStreamingNow(it)}



    }

    private fun pickImageFromGallery() {
        //intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // The chosen image comes back in onActivityResult under IMAGE_PICK_CODE.
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    private fun pickVideoFromGallery() {
        //intent to pick video
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "video/*"
        startActivityForResult(intent, VIDEO_PICK_CODE)
    }

    /**
     * Shows the overlay and an indeterminate spinner; the cover click checks the overlay's
     * visibility.
     */
    fun loadingOn(){
        this@CustomActivityLive.findViewById<View>(R.id.cover_loading).visibility = View.VISIBLE
        this@CustomActivityLive.findViewById<ProgressBar>(R.id.cover_loading_progress_bar).visibility = View.VISIBLE
        this@CustomActivityLive.findViewById<ProgressBar>(R.id.cover_loading_progress_bar).isIndeterminate = true

    }

    fun loadingOff(){
        this@CustomActivityLive.findViewById<View>(R.id.cover_loading).visibility = View.GONE
        this@CustomActivityLive.findViewById<ProgressBar>(R.id.cover_loading_progress_bar).visibility = View.GONE
        this@CustomActivityLive.findViewById<ProgressBar>(R.id.cover_loading_progress_bar).isIndeterminate = false

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful image pick is handled; a cancelled pick has a result other than
        // RESULT_OK and changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            //set image to image view
            data?.data?.let {
                loadingOn()
                // Glide decodes the content URI in the background and hands the Bitmap to the
                // target on the main thread.
                Glide.with(this)
                        .asBitmap()
                        .load(it)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                                val baos = ByteArrayOutputStream()
                                // Quality 20 out of 100 gives up image detail for a smaller
                                // upload.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos)
                                val data = baos.toByteArray()
                                // The path depends only on the signed-in user's uid, so each new
                                // cover overwrites the object at live/cover/<uid>/live.JPG. A
                                // signed-in user is required.
                                val storageRef = FirebaseStorage.getInstance().reference.child("live/cover/${FirebaseAuth.getInstance().currentUser!!.uid}/live.JPG")
                                uploadTaskPhoto = storageRef.putBytes(data)
                                // Rethrowing the upload's exception fails the chained task, so the
                                // complete listener receives the failure instead of a download URL
                                // request.
                                val urlTask = uploadTaskPhoto?.continueWithTask { task ->
                                    if (!task.isSuccessful) {
                                        task.exception?.let {
                                            throw it
                                        }
                                    }

                                    return@continueWithTask storageRef.downloadUrl
                                }
                                urlTask?.addOnCompleteListener { task ->
                                    loadingOff()
                                    if (task.isSuccessful) {
                                        findViewById<ImageView>(R.id.live_cover_image_view).setImageBitmap(bitmap)
                                        val downloadUri = task.result
                                        PreferencesUtility.cover_url = downloadUri.toString()
                                        url = downloadUri.toString()
                                    } else {
                                        Toast.makeText(this@CustomActivityLive, "Upload failed", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })
            } ?: run {
                // Reached when the result carries no URI.
                Toast.makeText(this, "No photo", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun ExitCustomActivity(view: View) {
        // Leaving is blocked once the countdown has started, because the delayed task finishes the
        // activity itself.
        if (!(isCountdown.get() ?: false))
            finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // An upload still running when the screen is destroyed is cancelled rather than left to
        // finish.
        uploadTaskPhoto?.cancel()
        uploadTask?.cancel()
        uploadTask = null
        uploadTaskPhoto = null
    }

    /**
     * Validates url, tag and room name. If all are set, it requests a short dynamic link and
     * continues only in that request's success listener. Otherwise it shows a dialog listing the
     * missing fields. Callers set isClick first, and each failing path resets it.
     */
    fun startLiveStreamingNow(view: View) {

        //Hide Keyboard
        Utility.hideKeyboard(view, this@CustomActivityLive)


        // Only emptiness is checked, so a room name made of spaces passes.
        if(url != null && tag!= null && findViewById<AppCompatEditText>(R.id.custom_room_name_edit_text).text != null && findViewById<AppCompatEditText>(R.id.custom_room_name_edit_text).text?.toString()?.length != 0){

            // Display name for the link preview: profile_name, else username, else an empty
            // string. For example, with no profile_name and username "ann" the title becomes
            // "Watch ann Live AuctionX now".
            val profileName = PreferencesUtility.profile_name ?: (PreferencesUtility.username ?: "")


            // The deep link carries the broadcaster uid as a query parameter. The social tags give
            // the shared link its preview title, the description "<tag> | <room name>" and an
            // image.
            val link = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse("https://app.example/?uid=${FirebaseAuth.getInstance().currentUser!!.uid}"))
                    .setDomainUriPrefix("https://links.example")
                    .setAndroidParameters(
                            DynamicLink.AndroidParameters.Builder("qjh.liveauctionx")
                                    .setMinimumVersion(2)
                                    .build()
                    )
                    .setIosParameters(
                            DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID")
                                    .setAppStoreId("YOUR_APP_STORE_ID")
                                    .setMinimumVersion("1.0.1")
                                    .build()
                    )
                    .setSocialMetaTagParameters(
                            DynamicLink.SocialMetaTagParameters.Builder()
                                    .setTitle("Watch $profileName Live AuctionX now")
                                    .setDescription("${tag!!} | ${findViewById<AppCompatEditText>(R.id.custom_room_name_edit_text).text.toString()}")
                                    .setImageUrl(Uri.parse("https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/logo-1024x1024.png?alt=media&token=YOUR_STORAGE_TOKEN"))
                                    .build()
                    )
                    .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                    .addOnSuccessListener { result ->
                        val shortLink = "${result.shortLink}"
                        Log.d(TAG, "Created short dynamicLink $shortLink")

                        // VideoActivity receives the channel (the uid), room name, link and
                        // profile data as extras, plus the broadcaster role.
                        val intent = Intent(this@CustomActivityLive, VideoActivity::class.java)

                        //Setup variables for database
                        val roomName = findViewById<AppCompatEditText>(R.id.custom_room_name_edit_text).text.toString()
                        // Title and tag are saved only after link creation succeeds, so onCreate
                        // restores them next time.
                        PreferencesUtility.live_stream_title = roomName
                        PreferencesUtility.live_stream_tag = tag
                        intent.putExtra("CHANNEL", FirebaseAuth.getInstance().currentUser!!.uid)
                        intent.putExtra("ROOM_NAME", roomName)
                        intent.putExtra("SHORT_LINK", shortLink)

                        intent.putExtra("NAME", PreferencesUtility.profile_name)
                        intent.putExtra("USERNAME", PreferencesUtility.username)
                        intent.putExtra("PROFILE_URL", url)
                        // Static field on VideoActivity, assigned directly rather than passed as
                        // an extra.
                        VideoActivity.broadcasterFirebaseUid = FirebaseAuth.getInstance().currentUser!!.uid

                        intent.putExtra("ROLE", Constants.CLIENT_ROLE_BROADCASTER)



                        // The block list is read directly inside this success listener.
                        val blockDao = BlockRoomDatabase.getDatabase(this@CustomActivityLive.applicationContext).blockDao()

                        //Upload info to firebase
                        val liveDataHash = mutableMapOf(
                                "chid" to findViewById<AppCompatEditText>(R.id.custom_room_name_edit_text).text.toString(),
                                "t" to FieldValue.serverTimestamp(),
                                "ty" to EnumsExplore.LIVE_STREAM.type,
                                "g" to tag!!,
                                "u" to url, //live streaming cover
                                "slk" to shortLink,
                                "um" to (PreferencesUtility.username ?: ""),
                                "name" to (PreferencesUtility.profile_name ?: ""))

                        // b is added only when the block list is non-empty, and holds the blocked
                        // uids.
                        if(blockDao.getAllBlocks()?.isNotEmpty() == true)
                            liveDataHash["b"] = blockDao.getAllBlocks()?.map { it.uid }

                        // Optional fields are added only when the matching preference is set.
                        PreferencesUtility.image_url?.let { myUrl ->
                            liveDataHash["myu"] = myUrl
                        }

                        PreferencesUtility.stripe_connect_id?.let { stripe_connect_id ->
                            liveDataHash["csai"] = stripe_connect_id
                        }


                        // One document per broadcaster, keyed by uid. Merge keeps fields that are
                        // not in this map, so a b list from an earlier stream stays when the block
                        // list is now empty.
                        val curDoc = FirebaseFirestore.getInstance().collection("LIVE").document(FirebaseAuth.getInstance().currentUser!!.uid)
                        // The write is not awaited, so the countdown and navigation below go ahead
                        // whatever its outcome.
                        curDoc.set(liveDataHash, SetOptions.merge())

                        // From here on, ExitCustomActivity does nothing.
                        isCountdown = WeakReference(true)
                        this@CustomActivityLive.findViewById<LottieAnimationView>(R.id.count_down_animation).visibility = View.VISIBLE
                        this@CustomActivityLive.findViewById<LottieAnimationView>(R.id.count_down_animation).playAnimation()
                        // The 3200 ms delay lets the countdown animation play before the activity
                        // finishes and VideoActivity opens. isClick stays true, so taps in the
                        // meantime only show a toast.
                        Handler().postDelayed({
                            this@CustomActivityLive.runOnUiThread {
                                this@CustomActivityLive.finish()
                                this@CustomActivityLive.startActivity(intent)
                            }

                        }, 3200)

                    }
                    .addOnFailureListener {
                        Log.d(TAG, "fail to create short dynamicLink")
                        // Allows another start attempt.
                        isClick = false
                    }
        }
        else{
            // Missing fields are joined one per line. For example, no cover and no tag but a room
            // name gives "Cover image is required\nTag is required".
            val pop = MaterialAlertDialogBuilder(this@CustomActivityLive)

            var msg = ""

            if (url == null)
                msg += "Cover image is required"

            if (tag == null)
                msg += "${if (msg.isEmpty()) "" else "\n"}Tag is required"

            if (findViewById<AppCompatEditText>(R.id.custom_room_name_edit_text).text == null || findViewById<AppCompatEditText>(R.id.custom_room_name_edit_text).text?.toString()?.length == 0)
                msg += "${if (msg.isEmpty()) "" else "\n"}Room name is required"

            pop.setTitle("All fields are required.")
            pop.setMessage(msg)
            pop.setPositiveButton("Ok") { dialog, _ ->
                dialog.dismiss()
            }
            pop.show()
            // Reset after the dialog is shown, so the user can fill the fields and tap start
            // again.
            isClick = false
        }


    }

    /**
     * Shows a dialog for entering a custom tag, with whitespace removed while typing. The view
     * passed in must be a MaterialButton, whose text then shows the chosen tag.
     */
    fun enterTagPressed(view: View) {

        val dialog = MaterialAlertDialogBuilder(this)
        val btn = view as MaterialButton
        dialog.setTitle("Custom tag")
        dialog.setMessage("Spacing is not allowed.")
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_chat_request, null)
        val editText = dialogView.findViewById<EditText>(R.id.categoryEditText)
        editText.hint = "Tag"
        editText.requestFocus()

        // Returning the filtered text replaces the inserted characters, so typing or pasting "art
        // deco" yields "artdeco".
        val spaceFilter = InputFilter { source, _start, _end, _dest, _dstart, _dend ->
            source.toString().filter { c -> !c.isWhitespace() }
        }

        // Replaces any filters the layout set on this field.
        editText.filters = arrayOf(spaceFilter)



        dialog.setView(dialogView)

        dialog.setPositiveButton("Enter") { dialog_, _ ->
            if(!editText.text.isBlank() && editText.text.toString() != ""){
                tag = editText.text.toString()
                btn.text = tag
                dialog_.dismiss()
            }
            else
                editText.error = "Write something"
        }
        dialog.setNegativeButton(android.R.string.cancel) { dialog_, _ ->
            val imm: InputMethodManager? = this.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(dialogView.windowToken, 0)
            dialog_.dismiss()
        }
        dialog.create()
        dialog.show()
    }
}
