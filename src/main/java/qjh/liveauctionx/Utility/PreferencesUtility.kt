/*
 * Keeps profile fields, flags, counters, checkout values and live-stream settings in one private
 * SharedPreferences file, exposed as typed properties on a singleton. init must run with a Context
 * before any property is read or written, because the preferences field is lateinit and touching
 * it first throws UninitializedPropertyAccessException. Each getter uses a Pair's first as the
 * stored key and its second as the value returned when that key is absent. Each setter goes
 * through the private edit helper, which applies the change. All properties share the one
 * preferences instance, so a read sees earlier writes made through this object.
 */
package qjh.liveauctionx.Utility

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtility{

    /**
     * This is the file name on disk. Changing it points every property at a new, empty file, so
     * they all fall back to their defaults.
     */
    private const val NAME = "SpinKotlin"
    private const val MODE = Context.MODE_PRIVATE
    /**
     * Only init assigns this. Every getter and setter dereferences it, so none of them may run
     * before init.
     */
    private lateinit var preferences: SharedPreferences

    //VARIABLES
    private val IS_FIRST_RUN_PREF = Pair("is_first_run", false)
    /**
     * With a null default, the getter returns null until a string is stored. Setting the property
     * to null makes putString remove the key, which then reads back as null again.
     */
    private val PROFILE_NAME = Pair("PROFILE_NAME", null)
    private val IS_ADMIN = Pair("IS_ADMIN", false)
    private val USERNAME = Pair("USERNAME", null)
    private val IMAGE_URL = Pair("IMAGE_URL", null)
    private val COVER_URL = Pair("COVER_URL", null)
    private val PREVIEW_URL = Pair("PREVIEW_URL", null)
    private val ADMIN_IMAGE_URLS = Pair("ADMIN_IMAGE_URLS", null)
    private val PROFILE_BIO = Pair("PROFILE_BIO", null)
    /**
     * The stored key is "IS_VERIFIED2", not the property name. Values saved under any other
     * spelling are not read by this property.
     */
    private val IS_VERIFIED = Pair("IS_VERIFIED2", false)
    private val IS_SOUND_ON = Pair("IS_SOUND_ON", true)
    private val IS_BANNER_ON = Pair("IS_BANNER_ON", false)
    private val ADMIN_BIO = Pair("ADMIN_BIO", null)
    /**
     * Despite the name, this holds only a Boolean that defaults to false, not the token text.
     */
    private val DEVICE_TOKEN = Pair("DEVICE_TOKEN", false)
    private val IS_RECEP = Pair("IS_RECEP", true)
    private val CHECKOUT_NAME = Pair("CHECKOUT_NAME", null)
    /**
     * A missing key reads as 0. The setter stores whatever Int it is given.
     */
    private val CHECKOUT_PRICE= Pair("CHECKOUT_PRICE", 0)
    private val CHECKOUT_CLIENT_SECRET= Pair("CHECKOUT_CLIENT_SECRET", null)
    private val CHECKOUT_DID= Pair("CHECKOUT_DID", null)
    private val SCH_PAY_NOTI = Pair("SCH_PAY_NOTI", 0)
    /**
     * The stored key carries the suffix "4". Counts saved under any other spelling read as the
     * default 0.
     */
    private val CHAT_NOTI = Pair("CHAT_NOTI4", 0)
    private val FOLLOWING = Pair("FOLLOWING", 0)
    private val FOLLOWERS = Pair("FOLLOWERS", 0)
    /**
     * A fresh install reads 2 here until a value is saved.
     */
    private val BOTTOM_NAVI = Pair("BOTTOM_NAVI", 2)
    /**
     * The key is spelled "LIFE_..." on disk; renaming the string loses the stored flag.
     */
    private val LIVE_STREAM_ENABLE = Pair("LIFE_STREAM_ENABLE", true)
    private val TITLE = Pair("TITLE", null)
    private val TAG = Pair("TAG", null)
    /**
     * The stored key carries the suffix "2", so a value saved under the plain name is not
     * returned.
     */
    private val STRIPE_CONNECT_ID = Pair("STRIPE_CONNECT_ID2", null)
    private val FIREBASE_ROLE = Pair("FIREBASE_ROLE", null)

    /**
     * The file is looked up by NAME, so calling this again only reassigns the field to the same
     * named file.
     */
    fun init(context: Context) {
        preferences = context.getSharedPreferences(NAME, MODE)
    }

    /**
     * Inside this helper, edit() with no argument resolves to the member SharedPreferences.edit(),
     * which returns a fresh Editor. The lambda adds its puts, then apply() commits them to memory
     * at once and writes to disk in the background. A getter right after a setter therefore
     * already sees the new value, but a failed disk write is not reported.
     */
    private fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    //is first run
    var firstRun: Boolean
        get() = preferences.getBoolean(IS_FIRST_RUN_PREF.first, IS_FIRST_RUN_PREF.second)
        set(value) = preferences.edit{
            // The default is false, so a fresh install reads false here, not true.
            it.putBoolean(IS_FIRST_RUN_PREF.first, value)
        }


    //sch_pay_noti
    var sch_pay_noti: Int
        get() = preferences.getInt(SCH_PAY_NOTI.first, SCH_PAY_NOTI.second)
        set(value) = preferences.edit{
            // Counters are stored as given, with no bound or negative check. For example, setting
            // -1 reads back as -1.
            it.putInt(SCH_PAY_NOTI.first, value)
        }

    //chat_noti
    var chat_noti: Int
        get() = preferences.getInt(CHAT_NOTI.first, CHAT_NOTI.second)
        set(value) = preferences.edit{
            it.putInt(CHAT_NOTI.first, value)
        }

    //profile Name
    var profile_name: String?
        get() = preferences.getString(PROFILE_NAME.first, PROFILE_NAME.second)
        set(value) = preferences.edit{
            // Passing null removes the key, so profile_name reads back as null.
            it.putString(PROFILE_NAME.first, value)
        }

    //profile Username
    var username: String?
        get() = preferences.getString(USERNAME.first, USERNAME.second)
        set(value) = preferences.edit{
            it.putString(USERNAME.first, value)
        }

    //profile image url
    var image_url: String?
        get() = preferences.getString(IMAGE_URL.first, IMAGE_URL.second)
        set(value) = preferences.edit{
            it.putString(IMAGE_URL.first, value)
        }

    //profile cover url
    var cover_url: String?
        get() = preferences.getString(COVER_URL.first, COVER_URL.second)
        set(value) = preferences.edit{
            it.putString(COVER_URL.first, value)
        }

    //profile preview url
    var preview_url: String?
        get() = preferences.getString(PREVIEW_URL.first, PREVIEW_URL.second)
        set(value) = preferences.edit{
            it.putString(PREVIEW_URL.first, value)
        }


    //admin bio
    var admin_bio: String?
        get() = preferences.getString(ADMIN_BIO.first, ADMIN_BIO.second)
        set(value) = preferences.edit{
            it.putString(ADMIN_BIO.first, value)
        }

    //admin image urls
    var admin_image_urls: String?
        get() = preferences.getString(ADMIN_IMAGE_URLS.first, ADMIN_IMAGE_URLS.second)
        set(value) = preferences.edit{
            it.putString(ADMIN_IMAGE_URLS.first, value)
        }

    //profile bio
    var profile_bio: String?
        get() = preferences.getString(PROFILE_BIO.first, PROFILE_BIO.second)
        set(value) = preferences.edit{
            it.putString(PROFILE_BIO.first, value)
        }

    //is_verified
    var is_verified: Boolean
        get() = preferences.getBoolean(IS_VERIFIED.first, IS_VERIFIED.second)
        set(value) = preferences.edit{
            it.putBoolean(IS_VERIFIED.first, value)
        }

    //is_sound_on
    var is_sound_on: Boolean
        get() = preferences.getBoolean(IS_SOUND_ON.first, IS_SOUND_ON.second)
        set(value) = preferences.edit{
            it.putBoolean(IS_SOUND_ON.first, value)
        }

    //isBanner_on
    var is_banner_on: Boolean
        get() = preferences.getBoolean(IS_BANNER_ON.first, IS_BANNER_ON.second)
        set(value) = preferences.edit{
            it.putBoolean(IS_BANNER_ON.first, value)
        }

    //has_device_token
    var has_device_token: Boolean
        get() = preferences.getBoolean(DEVICE_TOKEN.first, DEVICE_TOKEN.second)
        set(value) = preferences.edit{
            it.putBoolean(DEVICE_TOKEN.first, value)
        }

    //is_admin
    var is_admin: Boolean
        get() = preferences.getBoolean(IS_ADMIN.first, IS_ADMIN.second)
        set(value) = preferences.edit{
            // The getter reflects only the last value stored on this device.
            it.putBoolean(IS_ADMIN.first, value)
        }

    //isRecep
    var isRecep: Boolean
        get() = preferences.getBoolean(IS_RECEP.first, IS_RECEP.second)
        set(value) = preferences.edit{
            // Unlike most flags here, this one defaults to true before anything is stored.
            it.putBoolean(IS_RECEP.first, value)
        }

    //checkout_name
    var checkout_name: String?
        get() = preferences.getString(CHECKOUT_NAME.first, CHECKOUT_NAME.second)
        set(value) = preferences.edit{
            it.putString(CHECKOUT_NAME.first, value)
        }

    //checkout_did
    var checkout_did: String?
        get() = preferences.getString(CHECKOUT_DID.first, CHECKOUT_DID.second)
        set(value) = preferences.edit{
            it.putString(CHECKOUT_DID.first, value)
        }

    //checkout_price
    var checkout_price: Int
        get() = preferences.getInt(CHECKOUT_PRICE.first, CHECKOUT_PRICE.second)
        set(value) = preferences.edit{
            it.putInt(CHECKOUT_PRICE.first, value)
        }

    //checkout_client_secret
    var checkout_client_secret: String?
        get() = preferences.getString(CHECKOUT_CLIENT_SECRET.first, CHECKOUT_CLIENT_SECRET.second)
        set(value) = preferences.edit{
            // This value is kept as plain text in the same private file as the other values.
            it.putString(CHECKOUT_CLIENT_SECRET.first, value)
        }

    //btm_navi
    var btm_navi: Int
        get() = preferences.getInt(BOTTOM_NAVI.first, BOTTOM_NAVI.second)
        set(value) = preferences.edit{
            // Any Int is accepted. Nothing here limits it to a range of tab positions.
            it.putInt(BOTTOM_NAVI.first, value)
        }

    //following
    var following: Int
        get() = preferences.getInt(FOLLOWING.first, FOLLOWING.second)
        set(value) = preferences.edit{
            it.putInt(FOLLOWING.first, value)
        }

    //followers
    var followers: Int
        get() = preferences.getInt(FOLLOWERS.first, FOLLOWERS.second)
        set(value) = preferences.edit{
            it.putInt(FOLLOWERS.first, value)
        }

    //live stream enable
    var live_stream_enable: Boolean
        get() = preferences.getBoolean(LIVE_STREAM_ENABLE.first, LIVE_STREAM_ENABLE.second)
        set(value) = preferences.edit{
            // This defaults to true, so live streaming reads as enabled until false is stored.
            it.putBoolean(LIVE_STREAM_ENABLE.first, value)
        }

    //title
    var live_stream_title: String?
        get() = preferences.getString(TITLE.first, TITLE.second)
        set(value) = preferences.edit{
            it.putString(TITLE.first, value)
        }

    //tag
    var live_stream_tag: String?
        get() = preferences.getString(TAG.first, TAG.second)
        set(value) = preferences.edit{
            // Storing null removes the tag, and the next read returns null.
            it.putString(TAG.first, value)
        }

    //stripe connect id
    var stripe_connect_id: String?
        get() = preferences.getString(STRIPE_CONNECT_ID.first, STRIPE_CONNECT_ID.second)
        set(value) = preferences.edit{
            it.putString(STRIPE_CONNECT_ID.first, value)
        }

    //firebase role: the user's role from the profile document, as text; null until stored
    var firebaseRole: String?
        get() = preferences.getString(FIREBASE_ROLE.first, FIREBASE_ROLE.second)
        set(value) = preferences.edit{
            // The role text is stored exactly as given. Setting null clears it, so the next read
            // returns null.
            it.putString(FIREBASE_ROLE.first, value)
        }


}
