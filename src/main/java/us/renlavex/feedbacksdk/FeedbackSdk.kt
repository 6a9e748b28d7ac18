/*
 * Shows a form fetched from the server as a sliding overlay on an activity's content view, then
 * sends the user's answers back. init stores the app credentials, sets up Hawk storage and
 * logging, and registers this object for activity lifecycle callbacks. showFeedbackDialog fetches
 * a form in the activity's lifecycle scope, builds a FeedbackFormContentView, attaches it and
 * slides it in. The view's listener then drives submission, the switch to an extra form, store
 * review and closing, and closeCurrentFloatingView slides the view out and detaches it. Shared
 * fields on the singleton hold the current view, the form data and two jobs, and the setters
 * refuse to run while a view is held.
 */
package us.renlavex.feedbacksdk

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber
import us.renlavex.feedbacksdk.api.ApiManager
import us.renlavex.feedbacksdk.api.ApiResult
import us.renlavex.feedbacksdk.customview.FeedbackFormContentView
import us.renlavex.feedbacksdk.manager.InAppReviewManager
import us.renlavex.feedbacksdk.model.Form
import us.renlavex.feedbacksdk.util.CacheUtils
import us.renlavex.feedbacksdk.util.Constants
import us.renlavex.feedbacksdk.util.GlideApp
import us.renlavex.feedbacksdk.util.ToastUtils
import us.renlavex.feedbacksdk.util.extension.getScreenHeight
import us.renlavex.feedbacksdk.util.extension.getScreenWidth
import us.renlavex.feedbacksdk.util.extension.isThisATablet
import us.renlavex.feedbacksdk.util.extension.openUrlWithCustomTabs

/**
 * Main Entry point of the SDK. Usage:
 *
 * First call: FeedbackSdk.init(application, app_package_id, app_secret)
 * Then call: FeedbackSdk.showFeedbackDialog(activity, form_slug, event_tag, debug) to show the floating feedback dialog
 * */
@SuppressLint("StaticFieldLeak")
object FeedbackSdk: Application.ActivityLifecycleCallbacks {
    /**
     * Set by init and kept only in memory; nothing in this object reads them back.
     */
    internal var mAppPackageName: String? = null
    internal var mAppSecret: String? = null

    /**
     * Non-null from the moment a dialog is built until closeCurrentFloatingView clears it; the
     * three setters return early while it is set.
     */
    internal var mCurrentFeedbackDialogView: View? = null
    /**
     * Starts as the fetched form, but a successful submit replaces it with the response data, so
     * later reads see the response rather than the first form.
     */
    internal var mCurrentFeedbackDialogData: Form? = null
    /**
     * Lets showFeedbackDialog drop a second call while a fetch is still running.
     */
    private var mRequestFormJob: Job? = null
    /**
     * Cancelled by the close button, so an answer to an in-flight submit is ignored after the
     * dialog is dismissed.
     */
    internal var mSubmitFormJob: Job? = null

    /**
     * Milliseconds, used for both the slide-in and the slide-out.
     */
    private const val SLIDE_ANIMATION_DURATION = 300L

    /**
     * Call this before any other method, because the setters and getters below read and write
     * through Hawk, which is initialised here.
     */
    fun init(application: Application, appPackageId: String, appSecret: String) {
        mAppPackageName = appPackageId
        mAppSecret = appSecret
        // The server address comes from a string resource, so each build can point it elsewhere
        // without code changes.
        ApiManager.baseUrl = application.getString(R.string.feedback_sdk_base_url)
        application.registerActivityLifecycleCallbacks(this)
        Hawk.init(application.applicationContext).build()
        Timber.plant(Timber.DebugTree())
        CacheUtils.saveDeviceUUID(application.applicationContext)
    }

    /**
     * Set active forms' language. Note: this call will be ignored if any feedback dialogs are displayed (i.e. `FeedbackSdk.showFeedbackDialog` already called)
     * */
    fun setLanguage(languageCode: String) {
        // While a dialog is shown the language is left unchanged, so a form already on screen and
        // its submission use the same value.
        if (mCurrentFeedbackDialogView != null) {
            return
        }
        CacheUtils.saveLanguageCode(languageCode)
    }

    fun getCurrentLanguage() = CacheUtils.getLanguageCode()

    /**
     * Set user id, i.e. your unique user identifier in your current app. Note: this call will be ignored if any feedback dialogs are displayed (i.e. `FeedbackSdk.showFeedbackDialog` already called)
     * */
    fun setUserId(userId: String?) {
        if (mCurrentFeedbackDialogView != null) {
            return
        }
        CacheUtils.saveUserId(userId)
    }

    fun getCurrentUserId() = CacheUtils.getUserId()

    /**
     * Set the extra metadata (can be any String content) that would be attached when user submits a feedback form. Note: this call will be ignored if any feedback dialogs are displayed (i.e. `FeedbackSdk.showFeedbackDialog` already called)
     * */
    fun setMetadata(metadata: String?) {
        if (mCurrentFeedbackDialogView != null) {
            return
        }
        Hawk.put(Constants.SLUG_METADATA, metadata)
    }

    /**
     * Returns null when no metadata was ever stored, instead of asking Hawk for a missing key.
     */
    fun getCurrentMetadata() = if (Hawk.contains(Constants.SLUG_METADATA)) Hawk.get<String>(Constants.SLUG_METADATA) else null

    /**
     * Request and show feedback dialog for the given form slug
     * @param activity Activity that the feedback dialog should be added to
     * @param formSlug Slug of the form to be requested
     * @param eventTag Optional custom event tag to be linked with form submission
     * @param debug Whether to show debug info or not (network error messages, etc.)
     * */
    fun showFeedbackDialog(activity: Activity, formSlug: String, eventTag: String?, debug: Boolean) {
        // Only the given activity's content view is searched, so a dialog attached to another
        // activity does not block this call.
        if (getContentViewGroup(activity)?.findViewWithTag<FeedbackFormContentView>(Constants.TAG_FEEDBACK_DIALOG) != null) {
            return // dialog's already displayed
        } else if (mRequestFormJob?.isActive == true) {
            return // previous form request is running
        }
        // Only an AppCompatActivity provides a scope; for any other activity launch is skipped,
        // mRequestFormJob becomes null and nothing is shown. The scope also ties the request to
        // the activity's lifecycle.
        val lifeCycleScope: LifecycleCoroutineScope? = (activity as? AppCompatActivity)?.lifecycleScope
        // Computed once here and captured by the listeners and the layout code below.
        val inTabletMode = activity.isThisATablet()
        mRequestFormJob = lifeCycleScope?.launch {
            // The debug flag is sent to the server as 1 or 0.
            when (val formResponse = ApiManager.requestForm(
                formSlug = formSlug,
                isDebug = if (debug) 1 else 0,
                eventTag = eventTag
            )) {
                is ApiResult.Success -> {
                    // The field is assigned only when data is non-null; a null body leaves the
                    // previous value and shows nothing.
                    mCurrentFeedbackDialogData = formResponse.data ?: return@launch

                    // A form without a title or theme is not displayed, although it is already
                    // stored in mCurrentFeedbackDialogData.
                    if (mCurrentFeedbackDialogData?.title.isNullOrBlank() || mCurrentFeedbackDialogData?.theme == null) {
                        return@launch
                    }
                    // Intrusive style decides the size, the gravity and the collapsed state of the
                    // dialog below.
                    val isIntrusiveStyle = formResponse.data?.checkIntrusiveStyle() ?: false
                    val feedbackView = FeedbackFormContentView(activity).apply {
                        id = View.generateViewId()
                        tag = Constants.TAG_FEEDBACK_DIALOG
                        mIsSubmittedForm = false
                        mIsUsingExtraForm = false
                        mInTabletMode = inTabletMode
                        // Only non-intrusive forms on tablets start collapsed; phones and
                        // intrusive tablet forms start expanded.
                        mIsCollapsed = inTabletMode && !isIntrusiveStyle
                        mIsSubmitting = false
                        mData = formResponse.data
                        mListener = object : FeedbackFormContentView.Listener {
                            override fun onLaunchUrlClick(url: String) {
                                url.openUrlWithCustomTabs(activity)
                            }

                            override fun onCloseDialogClick() {
                                // The pending submit is cancelled first, so its response cannot
                                // update the view while it slides out.
                                mSubmitFormJob?.cancel()
                                closeCurrentFloatingView(activity)
                            }

                            override fun onShowOriginalFormClick() {
                                // Goes back from the extra form to the data held in
                                // mCurrentFeedbackDialogData, which after a submit is the submit
                                // response.
                                this@apply.mIsUsingExtraForm = false
                                this@apply.mData = mCurrentFeedbackDialogData
                                this@apply.reloadViewsVisibility(animate = true)
                            }

                            override fun onGoToStoreReviewClick(storeUrl: String) {
                                // if using extra form => switch back to the original form, otherwise close the dialog
                                if (this@apply.mIsUsingExtraForm) {
                                    this@apply.mIsUsingExtraForm = false
                                    this@apply.mData = mCurrentFeedbackDialogData
                                    this@apply.reloadViewsVisibility(animate = true)
                                } else {
                                    closeCurrentFloatingView(activity)
                                }

                                // Runs after the dialog has switched back or started closing; if
                                // no activity can open the URL, the exception is logged and shown
                                // as a toast.
                                try {
                                    activity.startActivity(Intent(Intent.ACTION_VIEW,
                                        Uri.parse(storeUrl)))
                                } catch (e: Exception) {
                                    Timber.e(e)
                                    ToastUtils.showError(this@apply.context, e.message)
                                }
                            }

                            override fun onSubmitClick(
                                starRating: Int?,
                                numberRating: Int?,
                                selectedOptions: String?,
                                comment: String?,
                                isAutoSubmit: Boolean
                            ) {
                                // Without a form id nothing is sent.
                                val currentFormId = mCurrentFeedbackDialogData?.id ?: return
                                // The rating that is sent follows the widget the form shows. For
                                // example, with stars shown and starRating null, 0 is sent; if
                                // neither stars nor numbers are shown, 0 is sent whatever was
                                // passed.
                                val finalRating = if (mCurrentFeedbackDialogData?.checkShouldShowRatingStar() == true) {
                                    starRating ?: 0
                                } else if (mCurrentFeedbackDialogData?.checkShouldShowRatingNumber() == true) {
                                    numberRating ?: 0
                                } else {
                                    0
                                }
                                mSubmitFormJob = lifeCycleScope.launch {
                                    // Set before the request so the view can show it is busy; both
                                    // outcomes below reset it, but a cancelled job returns before
                                    // either.
                                    mIsSubmitting = true
                                    val submitResponse = ApiManager.submitForm(
                                        formId = currentFormId,
                                        formSlug = formSlug,
                                        ratingValue = finalRating,
                                        selectedOptions = selectedOptions,
                                        comment = comment,
                                        isDebug = if (debug) 1 else 0,
                                        isAutoSubmit = isAutoSubmit,
                                        eventTag = eventTag
                                    )
                                    // onCloseDialogClick cancels mSubmitFormJob, so a response
                                    // that arrives after the dialog was closed is dropped here
                                    // instead of updating a view that is sliding out or already
                                    // removed. This coroutine's own job is read, as an answer
                                    // can come back before launch has returned mSubmitFormJob.
                                    if (!isActive) {
                                        return@launch
                                    }
                                    when (submitResponse) {
                                        is ApiResult.Success -> {
                                            // From here on, mCurrentFeedbackDialogData is the
                                            // submit response, and later back navigation and
                                            // closing read their data from it.
                                            mCurrentFeedbackDialogData = submitResponse.data
                                            mIsSubmitting = false
                                            mIsSubmittedForm = true
                                            // If the response carries an extra form, the view
                                            // switches to that form and remembers it, so the back
                                            // and store-review actions can return to the stored
                                            // data.
                                            this@apply.mIsUsingExtraForm = submitResponse.data?.extra_form != null
                                            mData = if (this@apply.mIsUsingExtraForm) {
                                                submitResponse.data?.extra_form
                                            } else {
                                                submitResponse.data
                                            }
                                            this@apply.reloadViewsVisibility(animate = true)
                                            // The in-app review starts only after the view has
                                            // been updated with the new state.
                                            if (submitResponse.data?.checkNeedAutoLaunchStoreReview() == true) {
                                                InAppReviewManager.startInAppReviewFlow(activity)
                                            }
                                        }
                                        is ApiResult.Failure -> {
                                            // On failure the dialog stays on the current form with
                                            // the busy flag cleared, so the user can submit again.
                                            mIsSubmitting = false
                                            Timber.e(submitResponse.error)
                                            ToastUtils.showError(activity, submitResponse.error.message)
                                        }
                                    }
                                }
                            }
                        }

                        this@apply.reloadViewsVisibility(animate = false)
                    }
                    // Stored before the view is attached, so closeCurrentFloatingView can find it
                    // even if it runs during the slide-in.
                    mCurrentFeedbackDialogView = feedbackView

                    // add feedback view to UI
                    if (inTabletMode) { // show in dialog pop-up
                        // The tablet width is a share of the screen width; on a 1000 px wide
                        // screen it is 600 px for intrusive forms and 300 px otherwise.
                        val dialogWidth =
                            (activity.getScreenWidth() * if (isIntrusiveStyle) 0.6f else 0.3f).toInt()
                        activity.addContentView(mCurrentFeedbackDialogView, FrameLayout.LayoutParams(
                            dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = if (isIntrusiveStyle) Gravity.CENTER else Gravity.BOTTOM
                        })
                    } else { // show in bottom sheet
                        // On phones the sheet fills the width, and an intrusive form also fills
                        // the height.
                        activity.addContentView(mCurrentFeedbackDialogView, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            if (isIntrusiveStyle) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.BOTTOM
                        })
                    }

                    // once measured, move the view offscreen and slide it in
                    mCurrentFeedbackDialogView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                        override fun onGlobalLayout() {
                            // The offscreen distance depends on the measured height, so the view
                            // waits for a layout pass with a non-zero size. Removing the listener
                            // makes the slide-in run only once.
                            if (feedbackView.measuredWidth > 0 && feedbackView.measuredHeight > 0) {
                                feedbackView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                val slidingAnimation = feedbackView.animate()
                                    .translationY(getOffscreenPosition(feedbackView.context, feedbackView.height, inTabletMode, isIntrusiveStyle))
                                if (inTabletMode && !isIntrusiveStyle) {
                                    // FrameLayout places the view at the start edge, so this shift
                                    // centres it at three quarters of the screen width. For
                                    // example, a 300 px dialog on a 1000 px screen moves 750 - 150
                                    // = 600 px.
                                    slidingAnimation.translationX(activity.getScreenWidth() * 0.75f - feedbackView.width / 2f)
                                }
                                // A zero-length animation jumps the view offscreen, then the next
                                // one animates it back to 0 over SLIDE_ANIMATION_DURATION.
                                slidingAnimation.setDuration(0).start()
                                feedbackView.animate().translationY(0f).setDuration(SLIDE_ANIMATION_DURATION).start()
                            }
                        }
                    })


                    // preload images
                    val imagesToPreload = mutableListOf<String>()
                    formResponse.data?.image_file_url?.let { imageUrl ->
                        imagesToPreload.add(imageUrl)
                    }
                    imagesToPreload.addAll(formResponse.data?.preload_images ?: emptyList())
                    imagesToPreload.forEach { imageUrl ->
                        lifeCycleScope.launch(Dispatchers.IO) {
                            // The cast holds here, because this code runs only when the activity
                            // is an AppCompatActivity, which is a FragmentActivity.
                            GlideApp.with(activity as FragmentActivity)
                                .load(imageUrl)
                                .listener(object: RequestListener<Drawable> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // Returning false leaves Glide's own failure handling in
                                        // place; the listener only logs successful loads.
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        Timber.d("Preloaded: $imageUrl")
                                        return false
                                    }

                                })
                                .preload()
                        }
                    }
                }
                is ApiResult.Failure -> {
                    // A failed fetch is always logged, but the user sees a toast only in debug
                    // mode.
                    Timber.e(formResponse.error)
                    if (debug) {
                        ToastUtils.showError(activity, formResponse.error.message)
                    }
                }
            }
        }
    }

    /**
     * Force dismiss a feedback dialog. You don't need to call this function, the SDK will automatically take care of it for you.
     * */
    fun forceDismiss(activity: Activity) {
        closeCurrentFloatingView(activity)
    }

    /**
     * Returns how far down to move the dialog to hide it. With a height of 400 on a 2000 px
     * screen, a bottom-aligned dialog moves 400, and a centred intrusive tablet dialog moves 400 +
     * (2000 - 400) / 2 = 1200, which puts its top at the screen bottom.
     */
    internal fun getOffscreenPosition(
        context: Context,
        dialogHeight: Int,
        inTabletMode: Boolean,
        isIntrusiveStyle: Boolean
    ): Float {
        val screenHeight = context.getScreenHeight()
        return dialogHeight.toFloat() + if (inTabletMode && isIntrusiveStyle) (screenHeight - dialogHeight) / 2f else 0f
    }

    internal fun closeCurrentFloatingView(activity: Activity) {
        // Falls back to the tagged view when the stored reference was already cleared, for example
        // by an earlier close, or belongs to another activity's dialog.
        val dialogViewToClose = mCurrentFeedbackDialogView?.takeIf { it.context == activity }
            ?: getContentViewGroup(activity)?.findViewWithTag(Constants.TAG_FEEDBACK_DIALOG)
        dialogViewToClose?.animate()?.translationY(
            getOffscreenPosition(
                dialogViewToClose.context,
                dialogViewToClose.height,
                dialogViewToClose.context.isThisATablet(),
                mCurrentFeedbackDialogData?.checkIntrusiveStyle() ?: false
            )
        )?.setDuration(SLIDE_ANIMATION_DURATION)?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?, isReverse: Boolean) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
            }

            // The view is detached from the content view only when the slide-out ends; until then
            // it keeps its tag and stays findable.
            override fun onAnimationEnd(animation: Animator?) {
                getContentViewGroup(activity)?.removeView(dialogViewToClose)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

        })?.start()
        // Cleared at once, not when the animation ends, so the setters work again immediately. A
        // second close in the meantime still finds the view by its tag, because it stays attached
        // until the slide-out ends. Another activity's dialog keeps its reference.
        if (mCurrentFeedbackDialogView == dialogViewToClose) mCurrentFeedbackDialogView = null
    }

    internal fun getContentViewGroup(activity: Activity): ViewGroup? {
        // android.R.id.content is the container that addContentView adds the dialog to, so it is
        // also where the tagged view is searched for and removed from.
        return activity.findViewById<ViewGroup>(android.R.id.content)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    /**
     * When an activity is destroyed, its dialog is closed; the stored reference is cleared only if
     * that dialog belongs to this activity.
     */
    override fun onActivityDestroyed(activity: Activity) {
        closeCurrentFloatingView(activity)
    }
}
