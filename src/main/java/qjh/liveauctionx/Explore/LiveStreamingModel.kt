package qjh.liveauctionx.Explore

import com.google.firebase.Timestamp

/**
 * One live stream of the LIVE collection: uid is the broadcaster's uid (the document id),
 * channel_id the room name, url the cover image and tag the stream's tag, which may be missing.
 */
class LiveStreamingModel(val type: Int, val uid: String, val channel_id: String, val url: String, val time_stamp: Timestamp, val tag: String?)
