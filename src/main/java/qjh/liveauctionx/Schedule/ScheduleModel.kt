/*
 * Immutable record of one schedule entry: both parties' uids, names, info text, document id,
 * booking type code, time, optional image url, price, optional reason and client secret, and a
 * buyer flag.
 */
package qjh.liveauctionx.Schedule

import com.google.firebase.Timestamp

class ScheduleModel {

    val uid: String
    val other_uid: String
    val name: String
    val username: String
    val info: String
    val doc_id: String
    val booking_type: Int
    val time_stamp: Timestamp
    val image_url: String?
    val price: Int

    val reason: String?
    val client_secret: String?
    val buyer: Boolean

    /**
     * client_secret defaults to null, but buyer after it has no default, so a caller that leaves
     * out client_secret must pass buyer by name.
     */
    constructor(uid: String, other_uid: String, name: String, username: String, info: String, doc_id: String, booking_type: Int, time_stamp: Timestamp, image_url: String?, price: Int, reason: String?, client_secret: String? = null, buyer: Boolean) {
        this.uid = uid
        this.other_uid = other_uid
        this.name = name
        this.username = username
        this.info = info
        this.doc_id = doc_id
        this.booking_type = booking_type
        this.time_stamp = time_stamp
        this.image_url = image_url
        this.price = price
        this.reason = reason
        this.client_secret = client_secret
        this.buyer = buyer
    }
}
