/*
 * Parcelable form data with every field nullable: a Description, a string list and a URL string.
 */
package us.renlavex.feedbacksdk.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class FormFormat(
    val `000_description`: Description? = null,
    val `1_0_suggestion`: List<String>? = null,
    val notrans_url: String? = null,
) : Parcelable
