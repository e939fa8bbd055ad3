/*
 * Glide listener for the settings avatar load. On failure it clears the avatar and shows the
 * stored profile name's first letter, upper-cased, on a default circle colored from that letter.
 * On success it shows the image and makes the profile layout open a full-screen viewer of
 * imageUrl.
 */
package qjh.liveauctionx.Fragments

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.stfalcon.imageviewer.StfalconImageViewer
import qjh.liveauctionx.Extensions.setSafeOnClickListener
import qjh.liveauctionx.Utility.PreferencesUtility
import qjh.liveauctionx.Utility.Utility

internal class ProfileImageRequestListener(private val imageUrl:String, private val fragment: SettingsFragment) :RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        fragment.imgb_avatar_wrap.setImageDrawable(null)
        // Skipped when no profile name is stored, leaving the avatar empty with no initial.
        PreferencesUtility.profile_name?.let { profileName ->
            fragment.settings_profile_image_label.visibility = View.VISIBLE
            fragment.settings_profile_image_label.text = profileName[0].toString().toUpperCase()
            fragment.default_imgb_avatar_wrap.setCircleBackgroundColorResource(
                Utility.getDefaultProfileImageColor(
                    profileName[0]
                )
            )
        }
        // Returning false lets Glide carry on with its normal failure handling for the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        fragment.imgb_avatar_wrap.setImageDrawable(resource)
        // The viewer click is attached only here, after a successful load.
        fragment.settings_form_profile_image_layout.setSafeOnClickListener {
            StfalconImageViewer.Builder(
                fragment.context,
                listOf(imageUrl)
            ) { view, image ->
                Glide.with(fragment)
                    .load(image)
                    .into(view)
            }.show()
        }
        // Returning false lets Glide still set the resource on the target as usual.
        return false
    }
}
