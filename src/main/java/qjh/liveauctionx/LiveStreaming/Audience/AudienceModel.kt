/*
 * Immutable record of one audience member: uid, display name, optional url and a Firebase
 * timestamp, all set once by the constructor.
 */
package qjh.liveauctionx.LiveStreaming.Audience

import com.google.firebase.Timestamp

class AudienceModel {

    val uid: String
    val name: String
    val url: String?
    val time_stamp: Timestamp

    constructor(uid: String, name: String, url: String?, time_stamp: Timestamp) {
        this.uid = uid
        this.name = name
        this.url = url
        this.time_stamp = time_stamp
    }
}
