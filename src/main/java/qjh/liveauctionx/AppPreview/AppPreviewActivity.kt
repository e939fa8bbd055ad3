/*
 * Shows a swipeable onboarding pager built from four pages, each a raw resource id with a
 * description string, and reveals the get-started animation view only on the last page. onCreate
 * initialises preferences, builds the page list, attaches the adapter, hides the button, then
 * registers a page listener that toggles it by position. The tab layout is linked to the same
 * pager as its indicator. GetStarted records firstRun and closes the screen, and back presses are
 * ignored.
 */
package qjh.liveauctionx.AppPreview

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_app_preview.*
import qjh.liveauctionx.R
import qjh.liveauctionx.Utility.PreferencesUtility

class AppPreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_app_preview)


        // Initialised before anything here reads or writes preferences, including firstRun in
        // GetStarted.
        PreferencesUtility.init(this)

        // Pages appear in the order they are added, so am4 is the last page.
        val list = arrayListOf<AppPreviewModel>()

        val am1 =  AppPreviewModel(R.raw.interview, getString(R.string.interview_description))
        val am2 =  AppPreviewModel(R.raw.secure, getString(R.string.secure_description))
        val am3 =  AppPreviewModel(R.raw.atomic, getString(R.string.atomic_description))
        val am4 =  AppPreviewModel(R.raw.live_streaming, getString(R.string.live_streaming_description))


        list.add(am1)
        list.add(am2)
        list.add(am3)
        list.add(am4)


        app_preview_view_pager.adapter = AppPreviewPagerAdapter(this, list)


        // onPageSelected is not called for the initial page 0, so the button must start hidden
        // here; with four pages it only becomes visible at position 3.
        get_started.visibility = View.INVISIBLE

        findViewById<ViewPager>(R.id.app_preview_view_pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // The start button is shown only on the last page
                if (position == list.size - 1) {
                    findViewById<LottieAnimationView>(R.id.get_started).visibility = View.VISIBLE
                } else {
                    findViewById<LottieAnimationView>(R.id.get_started).visibility = View.INVISIBLE

                }
            }

        })

        // Passing true lets the tabs refresh when the adapter's data changes.
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById(R.id.app_preview_view_pager), true)



    }

    fun GetStarted(view: View) {
        // The flag is stored before finish() so it is already set when this screen closes.
        PreferencesUtility.firstRun = true
        finish()

    }

    /**
     * Returning without calling super means the back key never closes this screen.
     */
    override fun onBackPressed() {
        return
    }
}
