/*
 * Drives the whole dialog under Robolectric against a MockWebServer. The tests cover showing a
 * form, answering and submitting it, moving to an extra form and back, and closing it. They also
 * cover automatic submits for rating-only forms, folding on tablets, error logging and toasts, and
 * the link and store controls. Network replies arrive on background threads, so each step waits
 * with waitFor while the main looper runs, and submitted skips the form request to read the
 * submission's fields.
 */
package us.renlavex.feedbacksdk

import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import timber.log.Timber
import us.renlavex.feedbacksdk.api.ApiManager
import us.renlavex.feedbacksdk.customview.FeedbackFormContentView
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FeedbackDialogTest {
    private val server = MockWebServer()
    private lateinit var controller: ActivityController<TestActivity>
    private val activity get() = controller.get()

    /**
     * Shared by every form and answer below, so each bind applies colours and a font.
     */
    private val theme = """"theme": {"background_color": "#FAFAFA", "accent_color": "#00796B", "text_color": "#212121", "font_name": "opensans_regular"}"""
    /**
     * A star rating with a comment field and two options, so picking a star never submits on its
     * own.
     */
    private val starForm = """{"id": 5, "title": "Rate us", "rating_type": "star", "has_comment": true, $theme,
        "format": {"000_description": {"en": "Tell us <b>more</b>"}, "notrans_url": "https://example.org/terms"},
        "options": [{"id": 1, "slug": "fast", "title": "Fast"}, {"id": 2, "slug": "cheap", "title": "Cheap"}]}"""

    @Before
    fun setUp() {
        // setup runs the activity through create, start and resume, giving the dialog a live
        // content view.
        controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        FeedbackSdk.init(activity.application, "app.id", "s3cret")
        ApiManager.baseUrl = server.url("/").toString()
        // Robolectric's clock starts near 0, inside clickWithDebounce's first 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @After
    fun tearDown() {
        // Waits for removal so no dialog is left in the activity when the next test begins.
        FeedbackSdk.forceDismiss(activity)
        waitFor { dialog() == null }
        server.shutdown()
    }

    /**
     * Null whenever no dialog view is attached to the activity's content.
     */
    private fun dialog() = FeedbackSdk.getContentViewGroup(activity)?.findViewWithTag<FeedbackFormContentView>("feedback-dialog")

    private fun show(formJson: String, debug: Boolean = false): FeedbackFormContentView {
        server.enqueue(jsonResponse(formJson))
        FeedbackSdk.showFeedbackDialog(activity, "rate-app", "checkout", debug)
        waitFor { dialog() != null }
        return dialog()!!
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /** The fields of the submission that followed the form request. */
    private fun submitted(): Map<String, String> {
        // The first recorded request is the form fetch made by show.
        server.takeRequest()
        return server.takeRequest().fields()
    }

    @Test
    fun aFormIsAnsweredSubmittedAndClosed() {
        val view = show(starForm)
        assertEquals("Rate us", view.text(R.id.tv_title))
        // The bold tags are rendered as styling, so the plain text has none of the markup.
        assertEquals("Tell us more", view.text(R.id.tv_description))
        assertTrue(view.shown(R.id.layout_star_rating) && !view.shown(R.id.layout_number_rating) && !view.shown(R.id.btn_back))

        // Child 3 is the fourth star, a rating of 4; child 1 of the options is "cheap".
        view.findViewById<LinearLayout>(R.id.layout_star_rating).getChildAt(3).performClick()
        (view.findViewById<LinearLayout>(R.id.layout_options).getChildAt(1) as CheckBox).isChecked = true
        view.findViewById<EditText>(R.id.et_comment).setText("Lovely")
        server.enqueue(jsonResponse("""{"id": 5, "title": "Thanks", "auto_launch_store_review": true, $theme,
            "extra_form": {"id": 6, "title": "One more thing", $theme}}""").setHeadersDelay(1, TimeUnit.SECONDS)) // still submitting below
        view.click(R.id.btn_submit)
        // The label switches as soon as the tap is handled, before any reply.
        assertEquals(activity.getString(R.string.feedback_sdk_submitting), view.text(R.id.btn_submit))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // past the debounce, still submitting
        // This tap clears the debounce but meets mIsSubmitting, so it sends nothing; the request
        // count of 2 below proves it.
        view.click(R.id.btn_submit)

        // An answer with an extra_form leads to that form, with the back control shown.
        waitFor { view.text(R.id.tv_title) == "One more thing" && view.shown(R.id.btn_back) }
        val fields = submitted()
        // is_auto_submit is false because the button sent it, and the event tag given to show
        // comes along.
        assertEquals(listOf("5", "4", "cheap", "Lovely", "false", "checkout"),
            listOf("form_id", "rating", "selected_options", "comment", "is_auto_submit", "event_tag").map { fields[it] })
        assertEquals(2, server.requestCount)
        assertTrue(!view.shown(R.id.layout_questions))

        // Back returns to the answer of the original form.
        view.click(R.id.btn_back)
        waitFor { view.text(R.id.tv_title) == "Thanks" && !view.shown(R.id.btn_back) }

        view.click(R.id.btn_close)
        waitFor { dialog() == null }
    }

    @Test
    fun forceDismissAndTheActivitysDestructionCloseTheDialog() {
        show(starForm)
        FeedbackSdk.forceDismiss(activity)
        waitFor { dialog() == null }

        show(starForm)
        // Destroying the dialog's own activity removes the dialog too.
        controller.pause().stop().destroy()
        waitFor { dialog() == null }
    }

    @Test
    fun anotherActivitysDestructionLeavesTheDialogShown() {
        val view = show(starForm)
        // Destroying a different activity must leave this dialog in place, not slid away, and
        // still registered as current.
        Robolectric.buildActivity(TestActivity::class.java).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(dialog() === view && view.translationY == 0f && FeedbackSdk.mCurrentFeedbackDialogView === view)
    }

    @Test
    fun aRatingOnlyFormSubmitsWhenANumberIsPicked() {
        // No options and no comment, so a single pick is the whole answer.
        val view = show("""{"id": 8, "title": "Score", "rating_type": "number", $theme}""")
        assertTrue(view.shown(R.id.layout_number_rating) && !view.shown(R.id.et_comment))
        server.enqueue(jsonResponse("""{"id": 8, "title": "Thank you", $theme}"""))

        // Cell index 9 is the number 9, and picking it submits straight away.
        view.findViewById<LinearLayout>(R.id.layout_number_rating).getChildAt(9).performClick()

        waitFor { view.text(R.id.tv_title) == "Thank you" }
        val fields = submitted()
        assertEquals("9", fields["rating"])
        assertEquals("true", fields["is_auto_submit"])
        // No option was checked, so the empty selection is dropped from the body.
        assertNull(fields["selected_options"])
    }

    /**
     * sw600dp makes the device a tablet, and starForm is not intrusive, so it can fold and starts
     * folded.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun onATabletANonIntrusiveFormStartsCollapsed() {
        val view = show(starForm)
        assertTrue(!view.shown(R.id.layout_body) && view.shown(R.id.iv_arrow))

        view.click(R.id.layout_header)
        // An arrow at 180 degrees marks the unfolded form.
        waitFor { view.shown(R.id.layout_body) && view.findViewById<View>(R.id.iv_arrow).rotation == 180f }
        view.click(R.id.layout_header)
        waitFor { !view.shown(R.id.layout_body) && view.findViewById<View>(R.id.iv_arrow).rotation == 0f }

        view.click(R.id.layout_header)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A second tap before the fold's fade-out has run unfolds the form again.
        view.click(R.id.layout_header)
        view.click(R.id.layout_header)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Full alpha shows that the interrupted fade-out left nothing half transparent.
        assertTrue(view.shown(R.id.layout_body) && view.findViewById<View>(R.id.layout_body).alpha == 1f)
    }

    @Test
    fun failedRequestsAreLoggedAndShowAnErrorToastInDebugModeOnly() {
        val logged = mutableListOf<Throwable?>()
        // Collects the throwables of error-level logs, to see that a failed fetch is logged.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (priority == Log.ERROR) logged += t
            }
        })
        server.enqueue(MockResponse().setResponseCode(404))
        FeedbackSdk.showFeedbackDialog(activity, "missing", null, false)
        waitFor { logged.size == 1 }
        // Without debug the failure is logged but no toast appears.
        assertEquals(0, ShadowToast.shownToastCount())

        server.enqueue(MockResponse().setResponseCode(404))
        FeedbackSdk.showFeedbackDialog(activity, "missing", null, true)
        waitFor { ShadowToast.shownToastCount() == 1 }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"))

        val view = show(starForm)
        server.enqueue(MockResponse().setResponseCode(500))
        // A failed submission shows a toast naming the status, and the button goes back to its
        // submit label.
        view.click(R.id.btn_submit)
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500"))
        assertEquals(activity.getString(R.string.feedback_sdk_submit), view.text(R.id.btn_submit))
        // Removes the tree so it does not collect logs in other tests.
        Timber.uprootAll()
    }

    @Test
    fun theStoreReviewControlAndTheFormsLinkOpenTheirUrls() {
        val view = show(starForm)
        view.click(R.id.tv_link)
        // The link opens the form's notrans_url as the next started activity.
        assertEquals("https://example.org/terms", shadowOf(activity).nextStartedActivity.data.toString())

        server.enqueue(jsonResponse("""{"id": 5, "title": "Thanks", "store_url": "market://details?id=app.id", $theme}"""))
        view.click(R.id.btn_submit)
        waitFor { view.shown(R.id.btn_store_review) }
        view.click(R.id.btn_store_review)
        val intent = shadowOf(activity).nextStartedActivity
        // The store control starts an ACTION_VIEW on the store URL, and the dialog then closes.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=app.id", intent.action to intent.data.toString())
        waitFor { dialog() == null }
    }
}
