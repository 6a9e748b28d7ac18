package us.renlavex.feedbacksdk.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Colours are hex strings such as "#FFFFFF"; font_name is one of the names that parseFont knows.
 */
@Parcelize
data class FormTheme(
    val background_color: String? = null,
    val accent_color: String? = null,
    val text_color: String? = null,
    val font_name: String? = null,
) : Parcelable
