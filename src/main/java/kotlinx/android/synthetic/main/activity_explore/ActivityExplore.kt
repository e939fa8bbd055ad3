@file:Suppress("ObjectPropertyName")

// View properties of the layout activity_explore, in the form the Kotlin Android Extensions
// plugin gave them (that plugin does not run in this build): each one looks its view up by id.
package kotlinx.android.synthetic.main.activity_explore

import android.app.Activity
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.todou.nestrefresh.LoadMoreFooterView
import com.todou.nestrefresh.RefreshHeaderView
import qjh.liveauctionx.R

val Activity.mRecyclerView: RecyclerView get() = findViewById(R.id.mRecyclerView)
val Activity.rent_view_refresh_header: RefreshHeaderView get() = findViewById(R.id.rent_view_refresh_header)
val Activity.rent_view_footer: LoadMoreFooterView get() = findViewById(R.id.rent_view_footer)
val Activity.explore_progress_bar: ProgressBar get() = findViewById(R.id.explore_progress_bar)
val Activity.empty_animation: LottieAnimationView get() = findViewById(R.id.empty_animation)
