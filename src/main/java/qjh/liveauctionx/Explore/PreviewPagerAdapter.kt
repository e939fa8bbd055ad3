package qjh.liveauctionx.Explore

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import qjh.liveauctionx.R

/**
 * Pages of a bundle preview. urls holds the photos first and then the videos, so the first
 * numberOfImages pages show photos and the rest play videos. A video starts only while its page is
 * the one shown, and stops when another page is shown.
 */
class PreviewPagerAdapter(
    private val context: Context,
    private val urls: ArrayList<String>,
    private val numberOfImages: Int
) : PagerAdapter() {

    private var playing: VideoView? = null

    override fun getCount(): Int {
        return urls.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        val page: View
        if (position < numberOfImages) {
            page = inflater.inflate(R.layout.preview_image_page, container, false)
            Glide.with(context).load(urls[position]).into(page as ImageView)
        } else {
            page = inflater.inflate(R.layout.preview_video_page, container, false)
            page.findViewById<VideoView>(R.id.preview_page_video_view).setVideoURI(Uri.parse(urls[position]))
        }
        container.addView(page)
        return page
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        val video = (`object` as View).findViewById<VideoView?>(R.id.preview_page_video_view)
        if (video === playing) return
        playing?.pause()
        playing = video
        video?.start()
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val page = `object` as View
        val video = page.findViewById<VideoView?>(R.id.preview_page_video_view)
        if (video != null) {
            video.stopPlayback()
            if (video === playing) playing = null
        }
        container.removeView(page)
    }
}
