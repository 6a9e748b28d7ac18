/*
 * Builds and drives the feedback dialog's content view. The setter of mData rebinds the texts, the
 * theme and freshly built rating and option rows, while reloadViewsVisibility decides which parts
 * show from mData and the boolean state fields, with or without animation. Taps on ratings,
 * options and the submit button are collected here and handed, along with all navigation, to the
 * Listener. Picking a rating on a form with no options and no comment submits at once, and
 * mIsSubmitting blocks repeat submissions until whoever set it clears it.
 */
package us.renlavex.feedbacksdk.customview

import android.content.Context
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import us.renlavex.feedbacksdk.R
import us.renlavex.feedbacksdk.model.Form
import us.renlavex.feedbacksdk.model.Option
import us.renlavex.feedbacksdk.util.DeviceUtils
import us.renlavex.feedbacksdk.util.loadImageUrl
import us.renlavex.feedbacksdk.util.setAnimatedRotation
import us.renlavex.feedbacksdk.util.setAnimatedVisibility
import us.renlavex.feedbacksdk.util.setLayoutConstraintWidthPercent
import us.renlavex.feedbacksdk.util.extension.clickWithDebounce
import us.renlavex.feedbacksdk.util.extension.setBackgroundColorHexForDrawable
import us.renlavex.feedbacksdk.util.extension.setFontWithName
import us.renlavex.feedbacksdk.util.extension.setHtmlText
import us.renlavex.feedbacksdk.util.extension.setLinkMovementMethod
import us.renlavex.feedbacksdk.util.extension.setTextColorHex

/**
 * The feedback dialog's content: a form's questions, or after a submit its answer. FeedbackSdk
 * sets the state fields, then calls [reloadViewsVisibility] to show the parts for that state.
 */
class FeedbackFormContentView(context: Context) : LinearLayout(context) {

    /**
     * All actions leave the view through this interface; while mListener is null the taps do
     * nothing.
     */
    interface Listener {
        fun onLaunchUrlClick(url: String)
        fun onCloseDialogClick()
        fun onShowOriginalFormClick()
        fun onGoToStoreReviewClick(storeUrl: String)
        fun onSubmitClick(starRating: Int?, numberRating: Int?, selectedOptions: String?, comment: String?, isAutoSubmit: Boolean)
    }

    var mListener: Listener? = null
    /**
     * These flags only feed reloadViewsVisibility and isCollapsible; setting them changes nothing
     * on screen until reloadViewsVisibility runs.
     */
    var mIsSubmittedForm = false
    var mIsUsingExtraForm = false
    var mInTabletMode = false
    var mIsCollapsed = false
    /**
     * While true, submit returns at once, so it must be set back to false after the request ends
     * or the form can never be sent again.
     */
    var mIsSubmitting = false
        set(value) {
            field = value
            btnSubmit.setText(if (value) R.string.feedback_sdk_submitting else R.string.feedback_sdk_submit)
        }
    /**
     * Setting a form rebinds the content and clears any picked rating and comment, but leaves
     * visibility to reloadViewsVisibility.
     */
    var mData: Form? = null
        set(value) {
            field = value
            bindForm(value)
        }

    /**
     * Null until the user picks one; a null rating is passed on to onSubmitClick as is.
     */
    private var mStarRating: Int? = null
    private var mNumberRating: Int? = null

    private val layoutHeader: View
    private val tvTitle: TextView
    private val ivArrow: ImageView
    private val btnClose: TextView
    private val layoutBody: View
    private val tvDescription: TextView
    private val ivImage: ImageView
    private val layoutQuestions: View
    private val layoutStarRating: LinearLayout
    private val layoutNumberRating: LinearLayout
    private val layoutOptions: LinearLayout
    private val etComment: EditText
    private val btnSubmit: TextView
    private val tvLink: TextView
    private val btnStoreReview: TextView
    private val btnBack: TextView

    init {
        orientation = VERTICAL
        // 16 dp in pixels: at density 2.0 this is 32 px, at 2.625 it is 42.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setBackgroundResource(R.drawable.bg_feedback_dialog)
        // The theme colours this view's own copy, not the shape shared through the resources.
        background.mutate()
        isClickable = true // touches stay in the dialog, not on the activity below
        LayoutInflater.from(context).inflate(R.layout.view_feedback_form_content, this, true)
        layoutHeader = findViewById(R.id.layout_header)
        tvTitle = findViewById(R.id.tv_title)
        ivArrow = findViewById(R.id.iv_arrow)
        btnClose = findViewById(R.id.btn_close)
        layoutBody = findViewById(R.id.layout_body)
        tvDescription = findViewById(R.id.tv_description)
        ivImage = findViewById(R.id.iv_image)
        layoutQuestions = findViewById(R.id.layout_questions)
        layoutStarRating = findViewById(R.id.layout_star_rating)
        layoutNumberRating = findViewById(R.id.layout_number_rating)
        layoutOptions = findViewById(R.id.layout_options)
        etComment = findViewById(R.id.et_comment)
        btnSubmit = findViewById(R.id.btn_submit)
        tvLink = findViewById(R.id.tv_link)
        btnStoreReview = findViewById(R.id.btn_store_review)
        btnBack = findViewById(R.id.btn_back)
        // The two filled buttons get the same treatment, so their accent tint stays on their own
        // drawables.
        listOf(btnSubmit, btnStoreReview).forEach { it.background.mutate() }

        tvDescription.setLinkMovementMethod()
        layoutHeader.setOnClickListener {
            // Folding is offered only on tablets and only for forms that are not intrusive;
            // elsewhere the header tap does nothing.
            if (isCollapsible()) {
                mIsCollapsed = !mIsCollapsed
                reloadViewsVisibility(animate = true)
            }
        }
        btnClose.setOnClickListener { mListener?.onCloseDialogClick() }
        btnBack.setOnClickListener { mListener?.onShowOriginalFormClick() }
        // The URL is read from mData at tap time, so it follows whichever form is bound now.
        tvLink.setOnClickListener { mData?.format?.notrans_url?.let { mListener?.onLaunchUrlClick(it) } }
        btnStoreReview.setOnClickListener { mData?.store_url?.let { mListener?.onGoToStoreReviewClick(it) } }
        btnSubmit.clickWithDebounce { submit(isAutoSubmit = false) }
    }

    /**
     * Shows and hides the parts for the current state; with [animate] false the changes take no time.
     */
    fun reloadViewsVisibility(animate: Boolean) {
        // A zero duration makes every change below take effect without animation.
        val duration = if (animate) ANIMATION_DURATION else 0L
        val form = mData
        ivArrow.showIf(isCollapsible(), duration)
        // 0 degrees marks the folded state and 180 the unfolded one.
        ivArrow.setAnimatedRotation(Pair(if (mIsCollapsed) 0f else 180f, duration))
        layoutBody.showIf(!mIsCollapsed, duration)
        // Depends on bindForm having set the description text first, since it tests the shown text
        // rather than the form.
        tvDescription.showIf(tvDescription.length() > 0, duration)
        ivImage.showIf(!form?.image_file_url.isNullOrBlank(), duration)
        layoutQuestions.showIf(!mIsSubmittedForm, duration)
        layoutStarRating.showIf(form?.checkShouldShowRatingStar() == true, duration)
        layoutNumberRating.showIf(form?.checkShouldShowRatingNumber() == true, duration)
        layoutOptions.showIf(!form?.options.isNullOrEmpty(), duration)
        etComment.showIf(form?.has_comment == true, duration)
        tvLink.showIf(!form?.format?.notrans_url.isNullOrBlank(), duration)
        // The store review control appears only on a submitted form's answer that carries a
        // store_url.
        btnStoreReview.showIf(mIsSubmittedForm && !form?.store_url.isNullOrBlank(), duration)
        btnBack.showIf(mIsUsingExtraForm, duration)
    }

    private fun View.showIf(show: Boolean, duration: Long) =
        setAnimatedVisibility(Pair(if (show) View.VISIBLE else View.GONE, duration))

    private fun isCollapsible() = mInTabletMode && mData?.checkIntrusiveStyle() != true

    /**
     * Every bind starts from a clean slate: ratings, comment and both rating rows are reset and
     * rebuilt, so no listener from an earlier form survives.
     */
    private fun bindForm(form: Form?) {
        mStarRating = null
        mNumberRating = null
        tvTitle.text = form?.title
        tvDescription.setHtmlText(form?.format?.`000_description`?.en)
        // An intrusive form's image takes the full width, any other form's image half of it.
        ivImage.setLayoutConstraintWidthPercent(if (form?.checkIntrusiveStyle() == true) 1f else 0.5f)
        ivImage.loadImageUrl(form?.image_file_url)
        etComment.text = null

        layoutStarRating.removeAllViews()
        // Each star captures its own number, so the child at index 3 records a rating of 4.
        for (star in 1..5) {
            layoutStarRating.addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_star)
                setPadding(8, 8, 8, 8)
                setOnClickListener { pickRating(layoutStarRating, this) { mStarRating = star } }
            })
        }
        layoutNumberRating.removeAllViews()
        // Eleven cells of equal weight, 0 to 10, where a cell's index equals its value: index 9
        // records 9.
        for (number in 0..10) {
            layoutNumberRating.addView(TextView(context).apply {
                text = number.toString()
                gravity = Gravity.CENTER
                setPadding(0, 16, 0, 16)
                setBackgroundResource(R.drawable.bg_rating_number)
                setOnClickListener { pickRating(layoutNumberRating, this) { mNumberRating = number } }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(2, 0, 2, 0) })
        }
        layoutOptions.removeAllViews()
        form?.options?.forEach { option ->
            layoutOptions.addView(CheckBox(context).apply {
                text = option.title
                // The tag carries the Option so submit can read its slug later.
                tag = option
            })
        }

        val theme = form?.theme
        setBackgroundColorHexForDrawable(theme?.background_color)
        listOf(btnSubmit, btnStoreReview).forEach { it.setBackgroundColorHexForDrawable(theme?.accent_color) }
        listOf(btnClose, btnBack, tvLink).forEach { it.setTextColorHex(theme?.accent_color) }
        // Built after the rows above, since children reads whatever the rows hold now; option
        // check boxes count as TextViews here.
        val texts = listOf(tvTitle, tvDescription, etComment) + layoutNumberRating.children() + layoutOptions.children()
        texts.forEach { it.setTextColorHex(theme?.text_color) }
        // Fonts change only when the theme names one; otherwise the views keep their layout fonts.
        theme?.font_name?.let { fontName ->
            (texts + listOf(btnClose, btnBack, tvLink, btnSubmit, btnStoreReview)).forEach { it.setFontWithName(fontName) }
        }
    }

    /**
     * Casts every child to TextView, which holds for number cells and check boxes but not for the
     * star row of ImageViews, so it is never called on that row.
     */
    private fun LinearLayout.children() = (0 until childCount).map { getChildAt(it) as TextView }

    private fun pickRating(row: LinearLayout, picked: View, save: () -> Unit) {
        // Marks only the tapped child as selected and clears the rest of its row.
        for (i in 0 until row.childCount) row.getChildAt(i).isSelected = row.getChildAt(i) == picked
        save()
        // A form that asks for nothing but its rating is sent as soon as one is picked.
        val form = mData
        if (form?.options.isNullOrEmpty() && form?.has_comment != true) {
            submit(isAutoSubmit = true)
        }
    }

    /**
     * Shared by the submit button (isAutoSubmit false) and by pickRating (true).
     */
    private fun submit(isAutoSubmit: Boolean) {
        if (mIsSubmitting) return
        DeviceUtils.hideKeyboard(context, etComment)
        // Slugs of the checked options in row order, such as "fast,cheap"; options with a null
        // slug are skipped, and when none is checked the empty string is sent as null.
        val selectedOptions = layoutOptions.children()
            .filter { (it as CheckBox).isChecked }
            .mapNotNull { (it.tag as Option).slug }
            .joinToString(",")
        mListener?.onSubmitClick(
            starRating = mStarRating,
            numberRating = mNumberRating,
            selectedOptions = selectedOptions.ifEmpty { null },
            comment = etComment.text.toString().ifBlank { null },
            isAutoSubmit = isAutoSubmit
        )
    }

    private companion object {
        const val ANIMATION_DURATION = 300L
    }
}
