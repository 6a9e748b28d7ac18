/*
 * MD5 and SHA-256 digests of a string are returned as lowercase hex, and the string can be opened
 * as a URL in a Custom Tab.
 */
package us.renlavex.feedbacksdk.util.extension

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import java.security.MessageDigest

fun String.md5(): String {
    return hashString(this, "MD5")
}

fun String.sha256(): String {
    return hashString(this, "SHA-256")
}

private fun hashString(input: String, algorithm: String): String {
    return MessageDigest
        .getInstance(algorithm)
        .digest(input.toByteArray())
        .fold("", {
            // Each byte becomes two hex digits, with negative bytes formatted unsigned (-1 gives
            // "ff"), so MD5 yields 32 characters and SHA-256 yields 64.
            str, it -> str + "%02x".format(it)
        })
}

fun String.openUrlWithCustomTabs(context: Context) {
    CustomTabsIntent
        .Builder()
        .setShowTitle(true)
        .setUrlBarHidingEnabled(true)
        .build()
        .launchUrl(context, Uri.parse(this))
}
