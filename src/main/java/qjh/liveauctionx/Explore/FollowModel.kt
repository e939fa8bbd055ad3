/*
 * Holds one entry's uid and timestamp, with mutable display fields.
 */
package qjh.liveauctionx.Explore

import com.google.firebase.Timestamp

/**
 * hasLoaded defaults to false and buttonIndex to null.
 */
class FollowModel(
    val uid: String, var url: String?, val time_stamp: Timestamp, var name: String?,
    var username: String?,
    var hasLoaded: Boolean = false,
    var buttonIndex: Int? = null
)
