/*
 * Holds one preview page: a raw resource id and its description.
 */
package qjh.liveauctionx.AppPreview

class AppPreviewModel(val rawId: Int, val description: String)
