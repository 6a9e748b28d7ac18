/*
 * Launches the Play in-app review flow. requestReviewFlow completes asynchronously, and only when
 * it succeeds does its listener launch the flow on the given activity. A failed request and any
 * exception thrown while starting are logged through Timber rather than reported to the caller.
 */
package us.renlavex.feedbacksdk.manager

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import timber.log.Timber

object InAppReviewManager {

    /**
     * Asks Play for the review flow and launches it on [activity]; a failure is only logged.
     */
    fun startInAppReviewFlow(activity: Activity) {
        try {
            val reviewManager = ReviewManagerFactory.create(activity)
            reviewManager.requestReviewFlow().addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    reviewManager.launchReviewFlow(activity, request.result)
                } else {
                    Timber.e(request.exception, "In-app review flow could not be requested")
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "In-app review flow failed")
        }
    }
}
