/*
 * Four Toasty toasts are shown, each behind the same guard. A null, empty or whitespace-only
 * message is dropped. Nothing is shown when the context is null or is an Activity that is
 * finishing or destroyed. The duration defaults to Toast.LENGTH_SHORT and is passed straight
 * through.
 */
package us.renlavex.feedbacksdk.util

import android.content.Context
import android.widget.Toast

import es.dmoral.toasty.Toasty

import us.renlavex.feedbacksdk.util.extension.isUnavailable

object ToastUtils {

    fun showSuccess(context: Context?, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (message.isNullOrBlank()) return
        // takeIf turns an unavailable context into null, so the let block is skipped.
        context?.takeIf { !it.isUnavailable() }?.let {
            Toasty.success(it, message, duration).show()
        }
    }

    fun showError(context: Context?, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (message.isNullOrBlank()) return
        context?.takeIf { !it.isUnavailable() }?.let {
            Toasty.error(it, message, duration).show()
        }
    }

    fun showInfo(context: Context?, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (message.isNullOrBlank()) return
        context?.takeIf { !it.isUnavailable() }?.let {
            Toasty.info(it, message, duration).show()
        }
    }

    fun showWarning(context: Context?, message: String?, duration: Int = Toast.LENGTH_SHORT) {
        if (message.isNullOrBlank()) return
        context?.takeIf { !it.isUnavailable() }?.let {
            Toasty.warning(it, message, duration).show()
        }
    }

}
