/*
 * Data model for a form and for the answer to a submit, parcelable so it can travel in Android
 * bundles; a follow-up form nests in extra_form, and the theme and format parts have their own
 * classes.
 */
package us.renlavex.feedbacksdk.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A form as the backend sends it, and its answer after a submit. Every field defaults to null.
 */
@Parcelize
data class Form(
    val id: Long? = null,
    val title: String? = null,
    val theme: FormTheme? = null,
    val is_intrusive: Boolean? = null,
    /** "star" (1 to 5) or "number" (0 to 10); anything else shows no rating. */
    val rating_type: String? = null,
    val options: List<Option>? = null,
    val has_comment: Boolean? = null,
    val format: FormFormat? = null,
    val image_file_url: String? = null,
    val preload_images: List<String>? = null,
    val store_url: String? = null,
    val auto_launch_store_review: Boolean? = null,
    val extra_form: Form? = null,
) : Parcelable {
    /**
     * Each check treats a null field as false, so a form missing rating_type shows neither rating
     * row.
     */
    fun checkIntrusiveStyle() = is_intrusive == true

    fun checkShouldShowRatingStar() = rating_type == "star"

    fun checkShouldShowRatingNumber() = rating_type == "number"

    fun checkNeedAutoLaunchStoreReview() = auto_launch_store_review == true
}
