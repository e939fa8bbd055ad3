package qjh.liveauctionx.Explore

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth

import kotlinx.android.synthetic.main.activity_explore_preview.*

import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.R
import qjh.liveauctionx.TermsActivity
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

class ExplorePreviewActivity : AppCompatActivity() {
    private var number_of_images = 0
    private var number_of_videos = 0
    private var isClick = false
    private lateinit var uid: String
    private lateinit var title: String
    private lateinit var info: String
    private lateinit var image_urls: Array<String>
    private lateinit var videos_urls: Array<String>
    private var number_of_views = 0
    private var price = 0
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explore_preview)
        PreferencesUtility.init(this)
        // The UID extra is required: if it is missing, the !! throws and the screen fails to open.
        uid = intent.getStringExtra(UID)!!
        title = intent.getStringExtra(TITLE) ?: ""
        info = intent.getStringExtra(INFO) ?: ""
        // A missing array extra becomes empty, so the filters and counts below still run.
        image_urls = intent.getStringArrayExtra(IMAGE_URL) ?: emptyArray()
        videos_urls = intent.getStringArrayExtra(VIDEOS_URL) ?: emptyArray()
        number_of_views = intent.getIntExtra(NUMBER_OF_VIEWS, 0)
        price = intent.getIntExtra(PRICE, 0)
        //OWNER CAN'T RENT HIS OWN STUFF
        explore_preview_rent_button.visibility =
            if (uid == FirebaseAuth.getInstance().currentUser!!.uid) View.INVISIBLE else View.VISIBLE
        // Remove empty strings
        val fullImages = image_urls.filter { it != "" }.toCollection(ArrayList())
        val videos = videos_urls.filter { it != "" }
        // Counted before the videos are appended, so it marks where videos start in fullImages.
        // For example, 3 images plus 2 videos puts videos at positions 3 and 4.
        number_of_images = fullImages.size
        number_of_videos = videos.size
        if (number_of_videos != 0) for (i in videos) {
            Log.d(TAG, "adding url $i")
            fullImages += i
        }
        // A single page needs no tab strip, so it is hidden.
        if (fullImages.size != 1) {
            repeat(fullImages.size) {
                //Add a tab for each page
                preview_tablayout_2.addTab(preview_tablayout_2.newTab())
            }
            // With no pages no tab exists and getTabAt(0) returns null, hence the safe call.
            preview_tablayout_2.getTabAt(0)?.select()
        } else preview_tablayout_2.visibility = View.GONE
        //Initialize the pager Adapter
        val pagerAdapter = PreviewPagerAdapter(this, fullImages, number_of_images)
        explore_preview_view_pager.adapter = pagerAdapter
        //Set onClick Listeners of the right frame
        preview_right_frame.setOnClickListener {
            Log.d("DEBUG", "Right tap")
            //Check if the page has reached the end, if not, continue
            if (explore_preview_view_pager.currentItem != fullImages.size - 1) {
                //Move to the next page by 1 step
                val next = explore_preview_view_pager.currentItem + 1
                // Tab selection is updated by hand so the strip stays in step with the pager.
                explore_preview_view_pager.currentItem = next
                preview_tablayout_2.getTabAt(next)?.select()
            } else Log.d("DEBUG", "Cannot move to right anymore")
        }
        //Set the behaviour for the left side of the screen
        preview_left_frame.setOnClickListener {
            Log.d("DEBUG", "Left tap")
            //Will not fire the event if it is at the beginning of the viewpager
            if (explore_preview_view_pager.currentItem != 0) {
                //Move to the previous page
                val previous = explore_preview_view_pager.currentItem - 1
                explore_preview_view_pager.currentItem = previous
                preview_tablayout_2.getTabAt(previous)?.select()
            } else Log.d("DEBUG", "Cannot move to left anymore")
        }
        //Set the title for Materialtextview
        explore_preview_title.text = title
        explore_number_of_views.text = "$number_of_views views"
        explore_preview_info.text = info
        //Set the function for the finish button
        explore_preview_finish_button.setSafeOnClickListener {
            //Create a safeonClickListener to prevent spam clicking
            //Exit when the button is tapped
            finish()
            // Replaces the default exit animation: no enter animation, and this screen slides
            // down.
            overridePendingTransition(0, R.anim.slide_out_down)
        }
        // For the owner this button is INVISIBLE and takes no taps, so chats only open with other
        // users.
        explore_preview_rent_button.setSafeOnClickListener {
            Utility.loadChatRoom(this, uid)
        }
        explore_preview_report.setOnClickListener {
            Utility.openReportDialog(uid, this)
        }
        explore_preview_tc_button.setOnClickListener {
            val intent = Intent(this, TermsActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onStop() {
        super.onStop()
        isClick = false
    }


    /**
     * Intent extra keys that callers must use when starting this activity.
     */
    companion object {
        private val TAG = "ExplorePreview"
        val UID = "UID"
        val TITLE = "TITLE"
        val INFO = "INFO"
        val IMAGE_URL = "IMAGE_URL"
        val VIDEOS_URL = "VIDEOS_URL"
        val PRICE = "PRICE"
        val NUMBER_OF_VIEWS = "NUMBER_OF_VIEWS"
    }
}
