/*
 * Width and height pair whose equality and hash both use the two dimensions. INVALID (-1, -1)
 * marks an unknown size.
 */
package qjh.liveauctionx.compress.model

/**
 * 视频数据大小
 *
 */
data class VideoSize(
    val width: Int,
    val height: Int
) {
    companion object {
        val INVALID = VideoSize(-1, -1)
    }

    override fun equals(other: Any?): Boolean {
        return other is VideoSize && other.height == height && other.width == width
    }

    /**
     * For example, 1280x720 hashes to 31*1280+720 = 40400.
     */
    override fun hashCode(): Int {
        return 31 * width + height
    }
}
