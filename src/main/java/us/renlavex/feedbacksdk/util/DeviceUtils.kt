/*
 * Shows or hides the soft keyboard through InputMethodManager, either for the activity's focused
 * view or for a given EditText. It also derives a device identifier. getDeviceUUID tries the
 * telephony device ID first, then Settings.Secure.ANDROID_ID, then a random UUID saved in Hawk,
 * and the first non-blank value wins. Because the UUID is saved, repeat calls on a device without
 * the first two IDs return the same value.
 */
package us.renlavex.feedbacksdk.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.orhanobut.hawk.Hawk
import java.util.UUID

object DeviceUtils {

    private const val LOG_TAG = "DeviceUtils"

    /**
     * HIDE/SHOW KEYBOARD
     */
    fun hideKeyboard(activity: Activity?) {
        // Does nothing when the activity, its window or the focused view is null. The flag 0 means
        // no extra hide flags.
        activity?.window?.also {
            if (it.currentFocus != null) {
                (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                    it.currentFocus!!.windowToken,
                    0
                )
            }
        }
    }

    /**
     * A null context or EditText is ignored. Hiding is keyed by the EditText's window token rather
     * than by the activity's focus.
     */
    fun hideKeyboard(context: Context?, editText: EditText?) {
        if (context != null && editText != null) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(
                editText.windowToken,
                0
            )
        }
    }

    /**
     * Acts only when the activity window has a focused view. SHOW_IMPLICIT marks this as a
     * non-explicit request, so the system may decline to show the keyboard.
     */
    fun showKeyboard(activity: Activity?) {
        val v = activity?.window?.currentFocus
        v?.also {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * A null context skips the call. The keyboard opens for the given EditText, which normally
     * needs focus for the request to take effect.
     */
    fun showKeyboard(context: Context?, editText: EditText?) {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.showSoftInput(
            editText,
            InputMethodManager.SHOW_IMPLICIT
        )
    }


    /**
     * DEVICE ID
     */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getDeviceUUID(context: Context?): String {
        // Any other exception from the lookups below ends in the empty string returned at the bottom.
        try {
            //Permission is there get the device id
            if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Only reached when READ_PHONE_STATE is granted; a null or blank ID, or one that the
                // OS refuses to apps (API 29+), falls through to ANDROID_ID.
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                val deviceId = try { telephonyManager?.deviceId } catch (e: SecurityException) { null }
                if (!deviceId.isNullOrBlank()) return deviceId
            }

            // Second method - Settings.Secure.ANDROID_ID
            val androidId = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
            if (!androidId.isNullOrBlank()) return androidId

            // Third method - UUID
            var currentUUID = Hawk.get<String>(Constants.KEY_RANDOM_UUID)
            // Reuses a UUID saved by an earlier call, so the ID stays stable once generated.
            if (!currentUUID.isNullOrBlank()) return currentUUID

            // With no telephony ID and no ANDROID_ID, a new random UUID is generated and persisted
            // for later calls.
            currentUUID = UUID.randomUUID().toString()
            Hawk.put(Constants.KEY_RANDOM_UUID, currentUUID)
            return currentUUID
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after an exception. CacheUtils.saveDeviceUUID would then store this empty
        // string.
        return ""
    }

}
