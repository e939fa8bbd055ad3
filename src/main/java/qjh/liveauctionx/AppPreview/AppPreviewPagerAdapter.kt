/*
 * Each page view is built when the pager asks for it and is returned as its own page key, which
 * isViewFromObject matches by identity. destroyItem casts that key back, stops its animation and
 * detaches it. The pages list is read as it is, so changing it needs notifyDataSetChanged.
 */
package qjh.liveauctionx.AppPreview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import qjh.liveauctionx.R

/**
 * One page per AppPreviewModel: its raw Lottie animation, played in a loop, above its description.
 */
class AppPreviewPagerAdapter(
    private val context: Context,
    private val pages: ArrayList<AppPreviewModel>
) : PagerAdapter() {

    override fun getCount(): Int = pages.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        val view = LayoutInflater.from(context).inflate(R.layout.app_preview_page, container, false)

        val animation = view.findViewById<LottieAnimationView>(R.id.app_preview_animation)
        animation.setAnimation(page.rawId)
        // The loop only stops when destroyItem cancels it; without that call, a page that has left
        // the pager would keep animating.
        animation.repeatCount = LottieDrawable.INFINITE
        animation.playAnimation()

        view.findViewById<TextView>(R.id.app_preview_description).text = page.description

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        view.findViewById<LottieAnimationView>(R.id.app_preview_animation).cancelAnimation()
        container.removeView(view)
    }
}
