/*
 * Groups constant string keys; each value equals its name except PROFILE_IMAGE.
 */
package qjh.liveauctionx.Keys

object StorageKeys
{
    const val BUNDLES = "BUNDLES"
    const val profile_images = "profile_images"
    const val video = "video"
    const val PROFILE_IMAGE = "TOD_PROFILE_IMAGES"
}
