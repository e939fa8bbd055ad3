@file:Suppress("ObjectPropertyName")

// View properties of the layout activity_app_preview, in the form the Kotlin Android Extensions
// plugin gave them (that plugin does not run in this build): each one looks its view up by id.
package kotlinx.android.synthetic.main.activity_app_preview

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import qjh.liveauctionx.R

val Activity.app_preview_view_pager: ViewPager get() = findViewById(R.id.app_preview_view_pager)
val Activity.get_started: LottieAnimationView get() = findViewById(R.id.get_started)
