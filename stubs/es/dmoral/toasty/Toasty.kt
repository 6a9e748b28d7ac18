// Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves: each call
// returns a plain Toast with the given message and duration, without Toasty's icons and colours.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    fun success(context: Context, message: CharSequence, duration: Int): Toast = Toast.makeText(context, message, duration)

    fun error(context: Context, message: CharSequence, duration: Int): Toast = Toast.makeText(context, message, duration)

    fun info(context: Context, message: CharSequence, duration: Int): Toast = Toast.makeText(context, message, duration)

    fun warning(context: Context, message: CharSequence, duration: Int): Toast = Toast.makeText(context, message, duration)
}
