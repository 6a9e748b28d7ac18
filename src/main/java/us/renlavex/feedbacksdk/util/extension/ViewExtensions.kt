package us.renlavex.feedbacksdk.util.extension

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.renlavex.feedbacksdk.R
import us.renlavex.feedbacksdk.util.GlideApp
import us.renlavex.feedbacksdk.util.GlideRequest

fun View.visible() {
    this.visibility = View.VISIBLE
}

fun View.gone() {
    this.visibility = View.GONE
}

fun View.invisible() {
    this.visibility = View.INVISIBLE
}

fun View.isVisible(): Boolean {
    return this.visibility == View.VISIBLE
}

fun View.isGone(): Boolean {
    return this.visibility == View.GONE
}

fun View.isInvisible(): Boolean {
    return this.visibility == View.INVISIBLE
}

fun TextView.goneOnBlank() {
    // length() counts whitespace, so whitespace-only text stays visible.
    visibility = if (length() > 0) View.VISIBLE else View.GONE
}

fun TextView.invisibleOnBlank() {
    visibility = if (length() > 0) View.VISIBLE else View.INVISIBLE
}

/**
 * Executes a callback function after the view has been measured and laid out on the screen.
 *
 * @param f The callback function to execute after the view has been measured and laid out.
 *          The function receives the view as the parameter `it`.
 *
 * Example usage:
 * myView.afterMeasured {
 *     // This code will run after the view has been measured and laid out.
 *     // You can safely access the view's width and height here.
 *     val width = it.width
 *     val height = it.height
 *
 *     // Access other properties or apply transformations based on the view's dimensions.
 * }
 */
inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout passes that leave either dimension at zero keep the listener attached. If the
            // view never gets a nonzero size, f never runs.
            if (measuredWidth > 0 && measuredHeight > 0) {
                // The listener is removed before f runs, so a layout change made inside f does not
                // call it again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

/**
 * An extension function for [AttributeSet] that simplifies the process of obtaining styled attributes from a context's theme.
 *
 * This function takes a [Context], an array of attribute resources [IntArray], and a lambda function [f] that operates on the obtained [TypedArray].
 * It handles the retrieval of typed attributes from the provided context's theme and passes them to the lambda function for processing.
 * After the lambda's block of code is executed, the function recycles the obtained [TypedArray] to release any associated resources.
 *
 * Usage Example:
 * ```
 * attrs.extractAndRecycle(context, R.styleable.MyCustomView) { typedArray ->
 *      val myAttr = typedArray.getInt(R.styleable.MyCustomView_myAttr, -1)
 *      // More processing on typedArray...
 * }
 * ```
 *
 * @param context The [Context] which contains the theme to retrieve the attributes from.
 * @param arrayId The resource ID of the attributes array, typically declared in `attrs.xml`.
 * @param f The lambda function passed with the [TypedArray] of styled attributes.
 */
fun AttributeSet.extractAndRecycle(context: Context, arrayId: IntArray, f: TypedArray.() -> Unit) {
    // f must not keep the TypedArray after it returns, because the array is recycled right after.
    context.theme.obtainStyledAttributes(this, arrayId, 0, 0).run {
        f()
        recycle()
    }
}

/**
 * Sets the text of an EditText to the specified [newText] if the new text is different from the current text.
 *
 * @param newText The new text to be set on the EditText.
 * @return `true` if the text was set successfully, `false` if [newText] is `null` or the current text is equal to [newText].
 */
fun EditText.setTextIfNeeded(newText: String?): Boolean {
    // Check if the newText is null, if so, return false
    newText ?: return false
    // Check the current text in the EditText
    val currentText = text.toString()
    // If the newText is different from the current text, then update the text
    return if (currentText != newText) {
        // Skipping equal text avoids firing TextWatchers and moving the cursor, which would
        // otherwise loop when a watcher writes the same value back.
        setText(newText)
        true // Text was successfully set
    } else {
        false // No change in the text
    }
}

/**
 * Sets the background color of a GradientDrawable based on the given hexadecimal color string.
 *
 * @param colorHex The hexadecimal color string to set as the background color, e.g., "#000000" for black.
 */
fun View.setBackgroundColorHexForDrawable(colorHex: String?) {
    // This does nothing unless the background is a GradientDrawable and the string parses. No
    // fallback color applies here.
    colorHex?.parseColorHex()?.let { newColor ->
        (background as? GradientDrawable)?.setColor(newColor)
    }
}

/**
 * Sets the border color of a GradientDrawable based on the given hexadecimal color string.
 *
 * @param colorHex The hexadecimal color string to set as the border color, e.g., "#000000" for black.
 * @param strokeWidth The width of the border in pixels.
 */
fun View.setBorderColorHexForDrawable(colorHex: String?, strokeWidth: Int) {
    colorHex?.parseColorHex()?.let { newColor ->
        (background as? GradientDrawable)?.setStroke(strokeWidth, newColor)
    }
}

/**
 * "Shrink on touch" animation effect to the given [View].
 *
 * @param shrinkPercent The scaling factor to reduce the view's size when it's touched. Default is 0.9.
 * @param duration The duration of the animation in milliseconds. Default is 300.
 * @param longClickTimeout The duration in milliseconds to consider a touch as a long-click. Default is 1000.
 *
 * @return Unit
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setShrinkOnTouchAnimation(
    shrinkPercent: Float = 0.9f,
    duration: Long = 300,
    longClickTimeout: Long = 1000
) {
    // Pending long-click check started by this view's most recent touch
    var longClickJob: Job? = null
    this.setOnTouchListener { _, event ->
        when (event.action) {
            // Returning true consumes the whole gesture, so the view's own click handling never
            // runs. Click and long-click are fired by hand below.
            MotionEvent.ACTION_DOWN -> {
                // Start a coroutine to check for long-click
                longClickJob = GlobalScope.launch(Dispatchers.IO) {
                    delay(longClickTimeout)
                    // Stop here if the touch was released and the job cancelled meanwhile
                    ensureActive()
                    // performLongClick touches the view, so it must run on the main thread. The
                    // wait itself runs off it.
                    withContext(Dispatchers.Main) {
                        performLongClick()
                    }
                }

                // Shrink animation
                this.animate()
                    .scaleX(shrinkPercent)
                    .scaleY(shrinkPercent)
                    .setDuration(duration)
                    .start()

                // Return true to indicate the event is handled
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Grow back animation
                this.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(duration)
                    .start()

                // Cancel the long-click if the touch ends before the timeout
                if (longClickJob?.isCompleted != true) {
                    longClickJob?.cancel()
                    // If it's not completed, a release is a regular click; a cancelled touch is none
                    if (event.action == MotionEvent.ACTION_UP) performClick()
                }

                // Return true to indicate the event is handled
                true
            }

            else -> false
        }
    }
}


fun View.setCustomSize(newWidth: Int? = null, newHeight: Int? = null) {
    // This needs existing layout params, for example from inflation or a parent. Assigning them
    // back through the setter requests a new layout, which mutating them alone would not.
    layoutParams = layoutParams.apply {
        newWidth?.let { width = it }
        newHeight?.let { height = it }
    }
}

/**
 * The size is in scaled pixels, so the user's font scale setting still applies.
 */
fun TextView.setFontSizeSP(fontSizeInSp: Int) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeInSp.toFloat())
}

fun TextView.setFontWithName(fontName: String) {
    setTypeface(fontName.parseFont(context))
}

fun TextView.setTextColorHex(textColorHex: String?, @ColorRes defaultColorResId: Int? = null) {
    textColorHex?.parseColorHex(context, defaultColorResId)?.let { color ->
        setTextColor(color)
    }
}

fun String.parseColorHex(context: Context? = null, @ColorRes defaultColorResId: Int? = null): Int? {
    return try {
        // A bad or unknown string throws. The resource color is used only when both context and id
        // are given; otherwise the result is null and callers leave the view unchanged. For
        // example, "#FF0000" gives 0xFFFF0000.
        Color.parseColor(this)
    } catch (e: Exception) {
        if (context != null && defaultColorResId != null) {
            ContextCompat.getColor(context, defaultColorResId)
        } else {
            null
        }
    }
}

fun String.parseFont(context: Context): Typeface? {
    return ResourcesCompat.getFont(
        context,
        when (lowercase().replace("-", "_")) {
            "aiaeverest_regular" -> R.font.aiaeverest_regular
            "aiaeverest_bold" -> R.font.aiaeverest_bold
            "aiaeverest_medium" -> R.font.aiaeverest_medium
            "opensans_regular" -> R.font.opensans_regular
            "opensans_bold" -> R.font.opensans_bold
            "opensans_semibold" -> R.font.opensans_semibold
            "opensans_light" -> R.font.opensans_light
            "aiaeverest_condensedmedium" -> R.font.aiaeverest_condensedmedium
            else -> return null
        }
    )
}

/**
 * Sets the content of a TextView by parsing and rendering an HTML string.
 *
 * This function takes an HTML string and parses it into a formatted CharSequence,
 * then sets the resulting content as the text of the TextView. The HTML will be rendered based on
 * the appropriate parsing mode that depends on the Android API level.
 *
 * Usage:
 * ```
 * val textView: TextView = findViewById(R.id.textView)
 * val htmlString = "<b>Bold Text</b> <i>Italic Text</i> <a href='https://example.com'>Link</a>"
 * textView.setHtmlText(htmlString)
 * ```
 *
 * @param html The HTML string to be parsed and rendered. If the string is null, the TextView's content
 *             will be set to an empty string.
 */
fun TextView.setHtmlText(html: String?) {
    // Determine the content to set in the TextView
    val htmlText = html?.let { htmlString ->
        // Choose the appropriate method for parsing HTML based on the API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_LEGACY is used for Android 7.0 and later versions
            Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION") // Deprecation warning suppression for older versions
            Html.fromHtml(htmlString)
        }
    } ?: "" // If html is null, use an empty string

    // Set the parsed HTML content to the TextView
    text = htmlText
}

fun TextView.setLinkMovementMethod() {
    movementMethod = LinkMovementMethod.getInstance()
}

fun ImageView.load(
    url: String?,
    customWidth: Int? = null,
    customHeight: Int? = null,
    customTransforms: List<BitmapTransformation>? = null
) {
    val glide = GlideApp.with(this)
    // Clearing first stops an earlier request for this view from landing later. A blank url leaves
    // the view cleared.
    glide.clear(this)

    if (!url.isNullOrBlank()) {
        glide.load(url)
            .setDefaultOptions(customWidth, customHeight, customTransforms)
            .into(this)
    }
}

@SuppressLint("CheckResult")
fun GlideRequest<Drawable>.setDefaultOptions(
    customWidth: Int? = null,
    customHeight: Int? = null,
    customTransforms: List<BitmapTransformation>? = null
): GlideRequest<Drawable> {
    centerInside()
    // The override applies only when both sizes are positive. (200, null) or (200, 0) keeps the
    // source size.
    if ((customWidth ?: 0) > 0 && (customHeight ?: 0) > 0) override(customWidth!!, customHeight!!)
    if (!customTransforms.isNullOrEmpty()) transform(MultiTransformation(customTransforms))
    return this
}

/**
 * Sets a click listener to the view with debounce functionality.
 */
fun View.clickWithDebounce(
    debounceTime: Long = 500L, action: (View) -> Unit
) {
    setOnClickListener(object : View.OnClickListener {
        // This value is per listener and starts at 0, so the first click always passes.
        private var lastClickTime: Long = 0
        override fun onClick(v: View) {
            // Get the current elapsed real time
            val elapsedRealTime = SystemClock.elapsedRealtime()
            // Check if enough time has passed since the last click
            if (elapsedRealTime - lastClickTime < debounceTime) {
                return // Ignore the click if it's too soon
            }
            // Perform the action associated with the click
            action(v)
            // Update the last click time
            lastClickTime = SystemClock.elapsedRealtime()
        }
    })
}

/**
 * Extension function on [Activity] to hide the keyboard (soft input) when the user taps outside of an input field.
 */
fun Activity.hideKeyboardOnTapOutside() {
    // Check if there's a focused view (i.e., keyboard is active or was active)
    if (currentFocus != null) {
        // Safely get the InputMethodManager system service
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Hide the soft keyboard using the focused view's window token
        inputMethodManager?.hideSoftInputFromWindow(
            currentFocus!!.windowToken, 0
        )
    }
}

fun Context.getInputMethodManager(): InputMethodManager? {
    return getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
}

fun EditText.hideKeyboard() {
    // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
    context.getInputMethodManager()?.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * Makes the view fully transparent while it is pressed and restores its opacity
 * when the touch is released or cancelled. Touch events are not consumed.
 *
 * @return The same view.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setBlinkClickAnimation(): View {
    return apply {
        this.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // When the finger touches the screen, make the view fully transparent
                    if (this.isEnabled) {
                        // Disabled views keep their opacity on press, but release still sets it to
                        // 1.
                        this.alpha = 0f
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // When the finger is lifted or the touch is canceled, restore full opacity
                    this.alpha = 1f
                }
            }
            // Not consuming the event means ACTION_UP only reaches this listener if something
            // else, such as a clickable view, consumed ACTION_DOWN. Otherwise the alpha stays at
            // 0.
            false // Allow the touch event to continue processing
        }
    }
}
