/*
 * Parcelable holder for one optional English string, null by default.
 */
package us.renlavex.feedbacksdk.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Description(
    val en: String? = null,
) : Parcelable
