@file:Suppress("ObjectPropertyName")

// View properties of the layout activity_explore_preview, in the form the Kotlin Android Extensions
// plugin gave them (that plugin does not run in this build): each one looks its view up by id.
package kotlinx.android.synthetic.main.activity_explore_preview

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textview.MaterialTextView
import qjh.liveauctionx.R

val Activity.explore_preview_rent_button: MaterialButton get() = findViewById(R.id.explore_preview_rent_button)
val Activity.preview_tablayout_2: TabLayout get() = findViewById(R.id.preview_tablayout_2)
val Activity.explore_preview_view_pager: ViewPager get() = findViewById(R.id.explore_preview_view_pager)
val Activity.preview_right_frame: View get() = findViewById(R.id.preview_right_frame)
val Activity.preview_left_frame: View get() = findViewById(R.id.preview_left_frame)
val Activity.explore_preview_title: MaterialTextView get() = findViewById(R.id.explore_preview_title)
val Activity.explore_number_of_views: TextView get() = findViewById(R.id.explore_number_of_views)
val Activity.explore_preview_info: TextView get() = findViewById(R.id.explore_preview_info)
val Activity.explore_preview_finish_button: ImageView get() = findViewById(R.id.explore_preview_finish_button)
val Activity.explore_preview_report: TextView get() = findViewById(R.id.explore_preview_report)
val Activity.explore_preview_tc_button: TextView get() = findViewById(R.id.explore_preview_tc_button)
