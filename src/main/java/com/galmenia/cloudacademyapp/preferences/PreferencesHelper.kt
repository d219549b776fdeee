/*
 * Wraps one private SharedPreferences file in typed properties and helpers. init must store the
 * application context before any of them run, since every access reopens the file by name through
 * it. Writes use apply, so readers in the process see them at once while the disk write happens in
 * the background. The signed-in user is kept as a JSON string and decoded on each read. Offline
 * queues are string sets stored under keys the caller chooses.
 */
package com.galmenia.cloudacademyapp.preferences

import android.content.Context
import android.content.SharedPreferences
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import helpers.JsonFileStore

/**
 * The app's stored settings and session: tokens, the signed-in user, download settings, in-app
 * prices and the offline queues. init(context) must run first (the application does it).
 * The Wi-Fi-only setting lives in Preferences' file, read and written through it.
 */
object PreferencesHelper {
    private const val FILE = "app.preferences"
    private const val TOKEN = "token"
    private const val REFRESH_TOKEN = "refresh.token"
    private const val USER_DATA = "user.data"
    private const val CA_USER_SESSION = "ca.user.session"
    private const val VIDEO_QUALITY = "video.quality"
    private const val FIRST_INSTALL_TIME = "first.install.time"
    private const val OPEN_COUNT = "open.count"
    private const val USER_ENTERPRISE = "user.enterprise"
    private const val USER_ACCESS_KEY = "user.access.key"
    private const val USER_ACCESS_SECRET = "user.access.secret"
    private const val IN_APP_PRICE = "in.app.price"
    private const val IN_APP_PRICE_MICRO = "in.app.price.micro"
    private const val IN_APP_CURRENCY = "in.app.currency"
    private const val IN_APP_PURCHASE_TOKEN = "in.app.purchase.token"

    /**
     * Before init, any property or call here throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * Android caches SharedPreferences per name, so fetching it on every access returns the same
     * instance.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Writing null removes the key, since putString with null acts as remove; isUserAnonymous then
     * reads true.
     */
    var token: String?
        get() = preferences.getString(TOKEN, null)
        set(value) = preferences.edit().putString(TOKEN, value).apply()

    var refreshToken: String?
        get() = preferences.getString(REFRESH_TOKEN, null)
        set(value) = preferences.edit().putString(REFRESH_TOKEN, value).apply()

    /** Signed out (exploring content) while no token is stored. */
    val isUserAnonymous: Boolean
        get() = token.isNullOrEmpty()

    /**
     * This setting is kept outside FILE, so remove and the other keys here never touch it.
     */
    var isWifiOnly: Boolean
        get() = Preferences.isWifiOnly(context)
        set(value) = Preferences.setWifiOnly(context, value)

    /** Ordinal of the chosen VideoFormat. */
    var videoQuality: Int
        get() = preferences.getInt(VIDEO_QUALITY, 0)
        set(value) = preferences.edit().putInt(VIDEO_QUALITY, value).apply()

    /** -1 until the first start stores it. */
    var firstInstallTime: Long
        get() = preferences.getLong(FIRST_INSTALL_TIME, -1L)
        set(value) = preferences.edit().putLong(FIRST_INSTALL_TIME, value).apply()

    var openCount: Int
        get() = preferences.getInt(OPEN_COUNT, 0)
        set(value) = preferences.edit().putInt(OPEN_COUNT, value).apply()

    /**
     * Decodes the stored JSON with Jackson on every call; a missing key gives null, while
     * malformed JSON makes readValue throw.
     */
    fun getUserData(): NewUserResponse? =
        preferences.getString(USER_DATA, null)?.let { JsonFileStore.objectMapper().readValue(it, NewUserResponse::class.java) }

    /**
     * A null user writes a null string, which removes the key, so getUserData returns null
     * afterwards.
     */
    fun setUserData(user: NewUserResponse?) {
        preferences.edit().putString(USER_DATA, user?.let { JsonFileStore.toJson(it) }).apply()
    }

    /**
     * A user with the default id 0 yields "0", not null.
     */
    fun getUserId(): String? = getUserData()?.id?.toString()

    /**
     * The stored session string comes first; without it the user's caUserSession is used, and with
     * neither the result is null.
     */
    fun getMobilePreference(): MobilePreference? =
        (preferences.getString(CA_USER_SESSION, null) ?: getUserData()?.caUserSession)?.let { MobilePreference(it) }

    fun resetCAUserSession() = remove(CA_USER_SESSION)

    fun resetUserEnterprise() = remove(USER_ENTERPRISE)

    fun resetUserAccessKey() = remove(USER_ACCESS_KEY)

    fun resetUserAccessSecret() = remove(USER_ACCESS_SECRET)

    fun setInAppPrice(price: String) = preferences.edit().putString(IN_APP_PRICE, price).apply()

    fun getInAppPrice(): String? = preferences.getString(IN_APP_PRICE, null)

    fun setInAppPriceMicro(priceMicro: Long) = preferences.edit().putLong(IN_APP_PRICE_MICRO, priceMicro).apply()

    fun setInAppCurrency(currency: String) = preferences.edit().putString(IN_APP_CURRENCY, currency).apply()

    fun setInAppPurchaseToken(purchaseToken: String) = preferences.edit().putString(IN_APP_PURCHASE_TOKEN, purchaseToken).apply()

    /**
     * The set from getStringSet must not be changed in place, so the add and remove helpers build
     * new sets with + and -.
     */
    fun getOfflineQueue(queue: String): Set<String> = preferences.getStringSet(queue, emptySet()) ?: emptySet()

    /**
     * Adding an id that is already queued leaves the set as it was.
     */
    fun addToOfflineQueue(queue: String, id: String) =
        preferences.edit().putStringSet(queue, getOfflineQueue(queue) + id).apply()

    /**
     * Removing an id that is not there writes back the same set.
     */
    fun removeIDFromOfflineQueue(queue: String, id: String) =
        preferences.edit().putStringSet(queue, getOfflineQueue(queue) - id).apply()

    private fun remove(key: String) = preferences.edit().remove(key).apply()

    /** The web session handed to the JavaScript screens. */
    data class MobilePreference(val ca_user_session: String?)
}
