/*
 * Read-only record of one listing's data, including its timestamp.
 */
package qjh.liveauctionx.Explore

import com.google.firebase.Timestamp

/**
 * Only video_urls may be null; image_urls cannot.
 */
class ExploreModel(
    val category:Int,
    val type: Int, val uid: String, val name: String, val about_me: String, val info: String,
    val username: String, val price: Int, val view_number: Int, val time_stamp: Timestamp, val image_urls: ArrayList<String>,
    val video_urls: ArrayList<String>?
)
