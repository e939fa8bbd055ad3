/*
 * Lets an admin create a new bundle record or edit an existing one: a title, a description, a
 * price and a grid of up to six photos. Intent extras seed the fields and the grid. Tapping a tile
 * opens a bottom sheet, and the tapped position is kept in `index` so later callbacks (gallery
 * pick, upload, removal) know which slot to change. Photos are shrunk to JPEG, uploaded to
 * Firebase Storage, and their download URLs are written into the `urls` field of the Firestore
 * document. The done action checks the form, then adds or updates the document in the `BUNDLES`
 * collection.
 */
package qjh.liveauctionx.Admin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.loadingview.LoadingDialog
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import java.io.ByteArrayOutputStream
import qjh.liveauctionx.BottomSheet.BottomSheetEx
import qjh.liveauctionx.Enums.EnumsExplore
import qjh.liveauctionx.PhotoModel
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.udkmeidku.Explore.GridSpacingItemDecoration

/**
 * Also acts as the listener for the bottom sheet, which reports its choice back through
 * onOptionClick.
 */
class AdminActivity : AppCompatActivity(), BottomSheetEx.BottomSheetListener {

    lateinit var db: FirebaseFirestore
    lateinit var adapter: PhotosAdapter
    lateinit var layoutManager: GridLayoutManager
    /**
     * Null when the screen was opened without an existing document; uploads and removals then
     * change only the local grid, not Firestore.
     */
    var doc_id: String? = null
    lateinit var title: String
    lateinit var description: String
    private var price = 0
    /**
     * Starts as the URLs passed in the intent and is rebuilt, without empty entries, after a photo
     * removal.
     */
    lateinit var image_urls: Array<String>
    /**
     * Padded to three empty strings in onCreate when no video URLs were passed.
     */
    lateinit var video_urls: ArrayList<String>
    /**
     * Chooses between adding a new document and updating `doc_id` when the form is submitted, and
     * picks the action bar title.
     */
    private var isNew = false

    /**
     * True from the moment a picked image starts loading until its upload finishes or the load
     * fails; grid taps are refused while it is set.
     */
    var isLoading = false
    private var isClicked = false
    /**
     * Grid position of the last tapped tile, read later by onOptionClick and onActivityResult.
     */
    var index = 0

    /**
     * The picked image comes back in onActivityResult under IMAGE_PICK_CODE.
     */
    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGE_PICK_CODE)
    }

    /**
     * Handles the two bottom sheet options: open the gallery, or remove the photo at `index` after
     * the user confirms.
     */
    override fun onOptionClick(option: Int) {
        if (option == BottomSheetEx.OPEN_GALLERY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and above the storage read permission is asked for at runtime; if it
                // is requested here, picking continues from onRequestPermissionsResult.
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSION_CODE)
                }
                else{
                    pickImageFromGallery()
                }
            }else{
                pickImageFromGallery()
            }
        }else if(option == BottomSheetEx.REMOVE_PROFILE_IMAGE){

            val builder = AlertDialog.Builder(this)
            builder
                    .setTitle("Are you sure?")
                    .setPositiveButton(
                            "Remove",
                            DialogInterface.OnClickListener { dialog, id ->

                                val url = adapter.dataSet[index].data // Current Image

                                // The URL read just above is kept so the remote copies can still
                                // be removed after the slot is blanked.
                                adapter.dataSet[index] = PhotoModel("", false)
                                // Shift the remaining photos forward so no gap is left
                                var last = 0
                                // Moves the photos after the blanked slot up so filled slots stay
                                // at the front; the list keeps its size because each removeAt is
                                // matched by an add. Example: [a, "", c, "", "", ""] gives last=1
                                // at i=0, then at i=1 the blank is removed and appended, giving
                                // [a, c, "", "", "", ""].
                                for( i in 0 .. adapter.dataSet.size - 1){
                                    if(adapter.dataSet[i].data != "" && last == 0){
                                        last = i + 1
                                    }else if(adapter.dataSet[i].data == "" && last != 0){
                                        adapter.dataSet.removeAt(i);
                                        adapter.dataSet.add(PhotoModel("", false))
                                        last = 0;
                                    }
                                }
                                adapter.notifyDataSetChanged()

                                // Unlike the upload path, this list leaves out empty slots.
                                val list = mutableListOf<String>()
                                for(i in adapter.dataSet){
                                    if(i.data != "")
                                        list.add(i.data)
                                }
                                image_urls = list.toTypedArray()
                                // Firestore is changed only for an existing document; arrayRemove
                                // drops every entry equal to the removed URL.
                                if(doc_id != null) {
                                    FirebaseFirestore.getInstance().collection("BUNDLES").document(doc_id!!)
                                            .update(
                                                    mapOf(
                                                            "urls" to FieldValue.arrayRemove(url)
                                                    )
                                            )
                                }
                                // The stored file is deleted whether or not a Firestore document
                                // exists.
                                FirebaseStorage.getInstance().getReferenceFromUrl(url).delete()
                            }
                    )
                    .setNeutralButton(
                            "Cancel",
                            DialogInterface.OnClickListener { dialog, id ->
                                dialog.dismiss()
                            }
                    )
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_admin)

        // Missing text extras fall back to empty strings and a missing price to 0, so the done
        // checks later reject them until the user fills them in.
        title = intent.getStringExtra(TITLE) ?: ""
        description = intent.getStringExtra(BIO) ?: ""
        isNew = intent.getBooleanExtra(IS_NEW, false)
        price = intent.getIntExtra(PRICE, 0)
        image_urls = intent.getStringArrayExtra(IMAGE_URLS) ?: arrayOf()
        video_urls = intent?.getStringArrayExtra(VIDEO_URLS)?.toCollection(ArrayList()) ?: arrayListOf()
        doc_id = intent.getStringExtra(DOC_ID)

        // Initialises the shared preferences helper before any use on this screen.
        PreferencesUtility.init(this)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowTitleEnabled(true)
        actionBar?.setTitle(if (isNew) "New" else "Update")

        db = FirebaseFirestore.getInstance()

        findViewById<EditText>(R.id.name_edit_text).setText(title)
        findViewById<EditText>(R.id.price_edit_text).setText(price.toString())
        findViewById<EditText>(R.id.bio_edit_text).setText(description)

        if(video_urls.size == 0){
            for(i in 0 .. 2){ // insert default value
                video_urls.add("")
            }
        }

        val data = arrayListOf<PhotoModel>()
        // The grid always has six slots: given URLs fill the front and the rest are empty.
        // Example: two URLs give two filled tiles and four empty ones; URLs past the sixth are not
        // shown.
        for (i in 0 .. 5) { // insert default value
            if(image_urls.size > i){
                data.add(PhotoModel(image_urls[i], false))
            }else{
                data.add(PhotoModel("", false))
            }
        }

        layoutManager = GridLayoutManager(this, 3)

        adapter = PhotosAdapter(this)

        adapter.dataSet = data

        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).overScrollMode = View.OVER_SCROLL_ALWAYS

        val spanCount = 3 // 3 columns
        // The grid margin dimension is negated before it is handed to the spacing decoration.
        val spacing = resources.getDimensionPixelSize(R.dimen.grid_layout_margin) * -1
        val includeEdge = true
        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, includeEdge, 0))
        findViewById<RecyclerView>(R.id.photos_admin_recyclerview).adapter = adapter

        adapter.setOnItemClickListener(object : PhotosAdapter.OnItemClickListener {
            override fun onItemClick(photoModel: PhotoModel, position: Int) {
                // Taps are refused while an image is loading or uploading, so `index` cannot
                // change under a running upload.
                if(isClicked || isLoading){
                    Toast.makeText(this@AdminActivity, "Please wait...", Toast.LENGTH_SHORT).show()
                }else {
                    isClicked = true
                    // The first slot and empty slots never offer removal, so the first photo can
                    // only be replaced, which keeps the first-photo check in onOptionsItemSelected
                    // satisfiable.
                    val canRemove = position != 0 && photoModel.data != ""
                    val bottomSheetFragment: BottomSheetEx = BottomSheetEx(canRemove)
                    bottomSheetFragment.show(supportFragmentManager, "BottomSheetEx")
                    index = position
                    isClicked = false
                }
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the gallery pick is handled; a cancelled pick does
        // nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_PICK_CODE) {
            if (data != null) {
                data.data?.let {
                    isLoading = true
                    // The loading dialog stays up until the upload completes or Glide fails to
                    // load the bitmap.
                    val dialog = LoadingDialog.get(this).show()
                    Glide.with(this)
                            .asBitmap()
                            .load(it)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                                    // A tap on an empty tile fills the first empty slot instead,
                                    // so no gaps appear. Example: slots 0 and 1 filled and slot 4
                                    // tapped gives position 2. A tap on a filled tile replaces
                                    // that photo.
                                    val position = if(adapter.dataSet[index].data == ""){
                                        // Find the first empty position
                                        adapter.dataSet.indexOfFirst { it.data == "" }
                                    }else{
                                        index
                                    }
                                    // Shows the local image right away, flagged true while the
                                    // upload runs.
                                    adapter.dataSet[position] = PhotoModel(it.toString(), true)
                                    adapter.notifyItemChanged(position)

                                    val baos = ByteArrayOutputStream()
                                    // Quality 20 keeps the uploaded bytes small; the resulting
                                    // size is logged.
                                    resource.compress(Bitmap.CompressFormat.JPEG, 20, baos)
                                    val data = baos.toByteArray()

                                    Log.d(TAG, "File size ${baos.size()}")

                                    // The name is the slot position plus the current time in
                                    // milliseconds, e.g. "2_<millis>.JPG", so repeated uploads
                                    // into one slot get distinct names.
                                    val file: String = "$position" + "_" + System.currentTimeMillis() + ".JPG"

                                    // Files go under the signed-in user's uid; a signed-in user is
                                    // required here.
                                    val storageRef = FirebaseStorage.getInstance().reference.child("BUNDLES/${FirebaseAuth.getInstance().currentUser!!.uid}/$file")


                                    val uploadTask = storageRef.putBytes(data)
                                    // On failure the slot is blanked back to an empty tile.
                                    uploadTask.addOnFailureListener {
                                        adapter.dataSet[position] = PhotoModel("", false)
                                        adapter.notifyItemChanged(position)
                                        Toast.makeText(applicationContext, "Upload failed", Toast.LENGTH_LONG).show()
                                    }
                                    // Rethrowing the upload error makes the chained task fail, so
                                    // the completion listener below sees the failure instead of
                                    // asking for a download URL.
                                    uploadTask.continueWithTask(Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
                                        if (!task.isSuccessful) {
                                            task.exception?.let {
                                                throw it
                                            }
                                        }
                                        return@Continuation storageRef.downloadUrl
                                    }).addOnCompleteListener{ task ->
                                        isLoading = false
                                        dialog?.hide()
                                        // On success the slot gets its download URL in place of
                                        // the local image.
                                        if(task.isSuccessful){
                                            adapter.dataSet[position] = PhotoModel(task.result.toString(), false)
                                            adapter.notifyItemChanged(position)

                                            // This list keeps all six slots, empty strings
                                            // included, and replaces the whole `urls` field of an
                                            // existing document.
                                            val list = emptyList<String>().toMutableList()
                                            adapter.dataSet.forEach{
                                                list.add(it.data)
                                            }

                                            if(doc_id != null) {
                                                FirebaseFirestore.getInstance().collection("BUNDLES").document(doc_id!!)
                                                        .update(mapOf(
                                                                "urls" to list.toList()
                                                        )
                                                )
                                            }

                                            Toast.makeText(applicationContext, "added", Toast.LENGTH_LONG).show()
                                        }else{//failed
                                            adapter.dataSet[position] = PhotoModel("", false)
                                            adapter.notifyItemChanged(position)
                                            Toast.makeText(applicationContext, "Upload failed", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                }

                                // A bitmap that cannot be loaded only clears the loading state;
                                // the grid is not changed.
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    isLoading = false
                                    dialog?.hide()
                                }

                            })
                }
            }
        }
    }

    /**
     * Gallery picking resumes for this screen's permission request; other request codes go to the
     * default handling.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(requestCode == PERMISSION_CODE){
            pickImageFromGallery()
        }else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    /**
     * "Done" checks the form and saves it to Firestore; the home button just closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_done -> {
                title = findViewById<EditText>(R.id.name_edit_text).text.toString()
                // Non-numeric or empty price text becomes 0, e.g. "abc" gives 0 and triggers the
                // "Price required" message below.
                price = findViewById<EditText>(R.id.price_edit_text).text.toString().toIntOrNull() ?: 0
                description = findViewById<EditText>(R.id.bio_edit_text).text.toString()

                // Checks run in order (title, description, first photo, positive price), and only
                // the first failing one is reported.
                if(title == ""){
                    Toast.makeText(applicationContext, "Title required", Toast.LENGTH_LONG).show()
                }else if(description == ""){
                    Toast.makeText(applicationContext, "Description required", Toast.LENGTH_LONG).show()
                }else if(adapter.dataSet.size == 0 || adapter.dataSet[0].data == ""){
                    Toast.makeText(applicationContext, "Photo required", Toast.LENGTH_LONG).show()
                }else if(price <= 0){
                    Toast.makeText(applicationContext, "Price required", Toast.LENGTH_LONG).show()
                }else if(doc_id != null || isNew){
                    val list = emptyList<String>().toMutableList()
                    adapter.dataSet.forEach{
                        list.add(it.data)
                    }
                    if(isNew){
                        // Adds a new document with a server timestamp, a view count of 0 and the
                        // full six-entry URL list.
                        FirebaseFirestore.getInstance().collection("BUNDLES").add(mapOf(
                                "uid" to FirebaseAuth.getInstance().currentUser!!.uid,
                                "title" to title,
                                "t" to FieldValue.serverTimestamp(),
                                "ty" to EnumsExplore.BUNDLES.type,
                                "des" to description,
                                "urls" to list,
                                "vws" to 0,
                                "pr" to price
                        ))
                        // The screen closes right after the add is issued, without waiting for
                        // Firestore to confirm.
                        finish()
                    }else {
                        // Overwrites only title, description, URLs and price on the existing
                        // document; the screen stays open so editing can go on.
                        FirebaseFirestore.getInstance().collection("BUNDLES").document(doc_id!!)
                                .update(
                                        mapOf(
                                                "title" to title,
                                                "des" to description,
                                                "urls" to list,
                                                "pr" to price
                                        )
                                )
                        // Hides the keyboard so the "Updated" message is visible.
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.hideSoftInputFromWindow(window.attributes.token, 0)
                        Toast.makeText(applicationContext, "Updated", Toast.LENGTH_LONG).show()
                    }
                }
                else{
                    Toast.makeText(applicationContext, "Unexcepted error", Toast.LENGTH_LONG).show()
                }
                return true
            }

            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private val TAG = "AdminActivity"

        /**
         * Keys for the intent extras read in onCreate; callers must use these keys when starting
         * this screen.
         */
        val UID = "UID"
        val TITLE = "TITLE"
        val IS_NEW = "IS_NEW"
        val PRICE= "PRICE"
        val BIO = "BIO"
        val DOC_ID = "DOC_ID"
        val IMAGE_URLS = "IMAGE_URLS"

        val VIDEO_URLS = "VIDEO_URLS"

        /**
         * Request codes that tie the gallery result and the permission result back to this screen.
         */
        private var IMAGE_PICK_CODE = 1000
        private var PERMISSION_CODE = 1001

        private val allowedVideoFileExtensions: Array<String> = arrayOf("mp4")
        private val videosMimeTypes = ArrayList<String>(allowedVideoFileExtensions.size)

        const val EXTRA_INPUT_URI: String = "EXTRA_INPUT_URI"
        private const val TRIM_VIDEO_RESULT_CODE = 100
    }
}
