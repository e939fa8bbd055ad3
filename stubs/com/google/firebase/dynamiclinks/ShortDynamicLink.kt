// Replacement for Firebase Dynamic Links: the result of shortening a link.
package com.google.firebase.dynamiclinks

import android.net.Uri

class ShortDynamicLink internal constructor(val shortLink: Uri?) {

    /** How long the random path of a short link is: SHORT gives 4 characters, any other 17. */
    object Suffix {
        const val SHORT = 2
    }
}
