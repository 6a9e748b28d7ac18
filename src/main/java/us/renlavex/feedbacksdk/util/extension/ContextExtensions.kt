/*
 * These Context helpers tolerate a null receiver and return a fallback instead of throwing: false
 * for the boolean queries and 0 for the screen sizes.
 */
package us.renlavex.feedbacksdk.util.extension

import android.app.Activity
import android.content.Context

import androidx.core.app.NotificationManagerCompat

import us.renlavex.feedbacksdk.R

fun Context?.isUnavailable(): Boolean {
    // A non-Activity context, such as the application context, counts as available whenever it is
    // non-null.
    return this == null || (this as? Activity)?.isFinishing == true || (this as? Activity)?.isDestroyed == true
}

fun Context?.isThisATablet(): Boolean {
    return this?.resources?.getBoolean(R.bool.isTablet) ?: false
}

fun Context?.getScreenWidth(): Int {
    // The width follows the current orientation of the display metrics.
    return this?.resources?.displayMetrics?.widthPixels ?: 0
}

fun Context?.getScreenHeight(): Int {
    return this?.resources?.displayMetrics?.heightPixels ?: 0
}

fun Context?.isNotificationEnabled(): Boolean {
    return this?.let { NotificationManagerCompat.from(it).areNotificationsEnabled() } ?: false
}
