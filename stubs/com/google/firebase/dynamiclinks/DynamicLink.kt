// Replacement for Firebase Dynamic Links: the description of a link to be shortened (the deep link,
// the domain prefix and the per-platform and preview parameters).
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task

class DynamicLink private constructor() {

    class Builder internal constructor(private val links: FirebaseDynamicLinks) {
        private var link: Uri? = null
        private var domainUriPrefix: String? = null
        private var androidParameters: AndroidParameters? = null
        private var iosParameters: IosParameters? = null
        private var socialMetaTagParameters: SocialMetaTagParameters? = null

        fun setLink(link: Uri): Builder = apply { this.link = link }

        fun setDomainUriPrefix(domainUriPrefix: String): Builder = apply { this.domainUriPrefix = domainUriPrefix }

        /**
         * The Android, iOS and social preview parameters are only stored; buildShortDynamicLink
         * passes just the link and the domain prefix to shorten, unlike Firebase, where these
         * parameters shape how the short link opens on each platform and how its preview looks.
         */
        fun setAndroidParameters(parameters: AndroidParameters): Builder = apply { androidParameters = parameters }

        fun setIosParameters(parameters: IosParameters): Builder = apply { iosParameters = parameters }

        fun setSocialMetaTagParameters(parameters: SocialMetaTagParameters): Builder =
            apply { socialMetaTagParameters = parameters }

        /** A short link under the domain prefix that getDynamicLink resolves back to the deep link. */
        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> =
            links.shorten(link, domainUriPrefix, if (suffix == ShortDynamicLink.Suffix.SHORT) 4 else 17)
    }

    class AndroidParameters private constructor(internal val packageName: String, internal val minimumVersion: Int) {
        class Builder(private val packageName: String) {
            private var minimumVersion = 0

            fun setMinimumVersion(minimumVersion: Int): Builder = apply { this.minimumVersion = minimumVersion }

            fun build(): AndroidParameters = AndroidParameters(packageName, minimumVersion)
        }
    }

    class IosParameters private constructor(internal val bundleId: String, internal val appStoreId: String?, internal val minimumVersion: String?) {
        class Builder(private val bundleId: String) {
            private var appStoreId: String? = null
            private var minimumVersion: String? = null

            fun setAppStoreId(appStoreId: String): Builder = apply { this.appStoreId = appStoreId }

            fun setMinimumVersion(minimumVersion: String): Builder = apply { this.minimumVersion = minimumVersion }

            fun build(): IosParameters = IosParameters(bundleId, appStoreId, minimumVersion)
        }
    }

    class SocialMetaTagParameters private constructor(internal val title: String?, internal val description: String?, internal val imageUrl: Uri?) {
        class Builder {
            private var title: String? = null
            private var description: String? = null
            private var imageUrl: Uri? = null

            fun setTitle(title: String): Builder = apply { this.title = title }

            fun setDescription(description: String): Builder = apply { this.description = description }

            fun setImageUrl(imageUrl: Uri): Builder = apply { this.imageUrl = imageUrl }

            fun build(): SocialMetaTagParameters = SocialMetaTagParameters(title, description, imageUrl)
        }
    }
}
