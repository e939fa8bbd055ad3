// Replacement for Firebase Dynamic Links: short links are made on the device and remembered for the
// running app, so getDynamicLink resolves an intent's short link back to its deep link. An intent
// carrying a long link (a "link" query parameter) or the deep link itself gives that link; one
// without data gives null data. Nothing is fetched from or sent to a server.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.ref.WeakReference
import java.security.SecureRandom

class FirebaseDynamicLinks private constructor() {

    private var application: WeakReference<Any?>? = null
    private val shortToLong = HashMap<String, Uri>()

    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder(this)

    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> {
        val data = intent?.data ?: return Tasks.forResult(null)
        val link = synchronized(this) { links()[data.toString()] }
            ?: data.takeIf { it.isHierarchical }?.getQueryParameter("link")?.let { Uri.parse(it) }
            ?: data
        return Tasks.forResult(PendingDynamicLinkData(link))
    }

    internal fun shorten(link: Uri?, domainUriPrefix: String?, length: Int): Task<ShortDynamicLink> {
        if (link == null || domainUriPrefix.isNullOrEmpty()) {
            return Tasks.forException(IllegalArgumentException("A dynamic link needs a link and a domain uri prefix"))
        }
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val shortLink = synchronized(this) {
            val links = links()
            var candidate: String
            do {
                candidate = domainUriPrefix.trimEnd('/') + "/" + (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
            } while (links[candidate].let { it != null && it != link })
            links[candidate] = link
            candidate
        }
        return Tasks.forResult(ShortDynamicLink(Uri.parse(shortLink)))
    }

    /** The short links made while the current Application runs. */
    private fun links(): HashMap<String, Uri> {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
        if (application?.get() !== app) {
            application = WeakReference(app)
            shortToLong.clear()
        }
        return shortToLong
    }

    companion object {
        private val instance = FirebaseDynamicLinks()
        private val random = SecureRandom()

        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = instance
    }
}
