/*
 * String keys and a tag shared across the SDK. DeviceUtils keeps its random fallback ID under
 * KEY_RANDOM_UUID.
 */
package us.renlavex.feedbacksdk.util

object Constants {
    const val TAG_FEEDBACK_DIALOG = "feedback-dialog"
    const val KEY_RANDOM_UUID = "device-random-uuid"
    const val SLUG_INSTALL_TIMESTAMP = "install-timestamp"
    const val SLUG_SERVER_TIMESTAMP_DELTA = "server-timestamp-delta"
    const val SLUG_METADATA = "metadata"
}
