// Replacement for Firebase Dynamic Links: the deep link an opening intent carried.
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData internal constructor(val link: Uri?)
