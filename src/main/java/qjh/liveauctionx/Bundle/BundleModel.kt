/*
 * Holds one bundle's stored fields; the adapter reads them to display, preview and edit that
 * bundle.
 */
package qjh.liveauctionx.Bundle

import com.google.firebase.Timestamp

class BundleModel(
        val doc_id: String,
        val category: Int,
        val type: Int,
        val uid: String,
        val title: String,
        val info: String,
        val price: Int,
        val view_number: Int,
        val time_stamp: Timestamp,
        val image_urls: ArrayList<String>,
        val video_urls: ArrayList<String>?
)
