/*
 * Stores the user ID, language code and device ID in Hawk key-value storage, and exposes generic
 * get and save helpers. The string getters return an empty string when nothing is stored.
 */
package us.renlavex.feedbacksdk.util

import android.content.Context
import com.orhanobut.hawk.Hawk

object CacheUtils {

    private const val SLUG_APP_USER_ID = "app-user-id"
    private const val SLUG_DEVICE_UUID = "device-uuid"

    private const val SLUG_LANGUAGE_CODE = "lang-code"

    /**
     * Database storage
     */
    inline fun <T> getObject(key: String): T? {
        // The stored value is not checked against T, so a mismatch shows up where the caller uses
        // it.
        return if (Hawk.contains(key)) Hawk.get(key) else null
    }

    inline fun <T> saveObject(key: String, value: T) {
        Hawk.put(key, value)
    }


    /**
     * User ID
     */
    fun saveUserId(userId: String?) {
        // A null or blank ID deletes the key, so getUserId then returns an empty string.
        if (userId.isNullOrBlank()) {
            Hawk.delete(SLUG_APP_USER_ID)
        } else {
            Hawk.put(SLUG_APP_USER_ID, userId)
        }
    }

    fun getUserId(): String = (Hawk.get<String>(SLUG_APP_USER_ID) ?: "")

    fun saveLanguageCode(code: String) = Hawk.put(SLUG_LANGUAGE_CODE, code)
    fun getLanguageCode(): String {
        return Hawk.get<String>(SLUG_LANGUAGE_CODE) ?: ""
    }

    /**
     * Computes the ID through DeviceUtils and stores it. getDeviceUUID returns an empty string
     * until this has run.
     */
    fun saveDeviceUUID(context: Context) {
        saveObject(SLUG_DEVICE_UUID, DeviceUtils.getDeviceUUID(context))
    }

    fun getDeviceUUID() : String = getObject<String>(SLUG_DEVICE_UUID) ?: ""

}
