package qjh.liveauctionx

/**
 * One photo slot: data is the photo's URL, or "" for an empty slot. isUploading is true while the
 * photo is being uploaded, when data still holds the local URI.
 */
class PhotoModel(val data: String, val isUploading: Boolean)
