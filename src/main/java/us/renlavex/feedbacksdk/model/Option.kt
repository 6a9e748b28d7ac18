/*
 * Parcelable option record whose id, slug and title may each be null.
 */
package us.renlavex.feedbacksdk.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Option(
    val id: Long? = null,
    val slug: String? = null,
    val title: String? = null,
) : Parcelable
