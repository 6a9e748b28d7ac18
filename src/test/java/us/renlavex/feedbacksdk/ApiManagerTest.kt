/*
 * Checks ApiManager against a MockWebServer under Robolectric: the fields each request carries,
 * how a full JSON form parses, and how error statuses and unreachable servers become Failures. It
 * also checks that FeedbackSdk ignores setting changes while a dialog is shown. Every test
 * initialises FeedbackSdk and points baseUrl at the server first.
 */
package us.renlavex.feedbacksdk

import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.renlavex.feedbacksdk.api.ApiManager
import us.renlavex.feedbacksdk.api.ApiResult
import us.renlavex.feedbacksdk.model.Description
import us.renlavex.feedbacksdk.model.Form
import us.renlavex.feedbacksdk.model.FormFormat
import us.renlavex.feedbacksdk.model.FormTheme
import us.renlavex.feedbacksdk.model.Option
import us.renlavex.feedbacksdk.util.CacheUtils
import android.view.View

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // The package id and secret given here reappear as app_package_id and app_secret in every
        // request.
        FeedbackSdk.init(RuntimeEnvironment.getApplication(), "app.id", "s3cret")
        // The server's root URL ends in a slash, which Retrofit needs to resolve the relative
        // forms/ paths.
        ApiManager.baseUrl = server.url("/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun formRequestCarriesIdentityAndParsesTheWholeForm() {
        // Set before the request so that user_id and language carry these values.
        FeedbackSdk.setUserId("user-7")
        FeedbackSdk.setLanguage("fr")
        server.enqueue(jsonResponse("""{"id": 12, "title": "How was it?", "rating_type": "star", "is_intrusive": true,
            "options": [{"id": 1, "slug": "fast", "title": "Fast"}],
            "format": {"000_description": {"en": "<b>Tell us</b>"}, "notrans_url": "https://example.org"},
            "theme": {"background_color": "#FFFFFF", "accent_color": "#FF0000", "text_color": "#000000", "font_name": "opensans_bold"},
            "preload_images": ["https://example.org/a.png"], "extra_form": {"id": 13, "title": "More"}}"""))

        val result = runBlocking { ApiManager.requestForm(formSlug = "rate-app", isDebug = 1, eventTag = "checkout") }

        // Data class equality compares the whole tree, nested extra_form included, and every key
        // absent from the JSON must stay null.
        assertEquals(ApiResult.Success(Form(
            id = 12, title = "How was it?", rating_type = "star", is_intrusive = true,
            options = listOf(Option(1, "fast", "Fast")),
            format = FormFormat(Description("<b>Tell us</b>"), notrans_url = "https://example.org"),
            theme = FormTheme("#FFFFFF", "#FF0000", "#000000", "opensans_bold"),
            preload_images = listOf("https://example.org/a.png"), extra_form = Form(id = 13, title = "More")
        )), result)
        val request = server.takeRequest()
        assertEquals("/forms/rate-app", request.path)
        // An exact map: any extra key, or a null that was not dropped, would fail it; the debug
        // flag 1 arrives as "1".
        assertEquals(mapOf("app_package_id" to "app.id", "app_secret" to "s3cret", "device_id" to CacheUtils.getDeviceUUID(),
            "user_id" to "user-7", "language" to "fr", "event_tag" to "checkout", "debug" to "1"), request.fields())
        assertTrue(CacheUtils.getDeviceUUID().isNotBlank())
    }

    @Test
    fun submissionCarriesItsFieldsAndTheMetadata() {
        FeedbackSdk.setMetadata("plan=pro")
        server.enqueue(jsonResponse("""{"id": 12, "title": "Thanks"}"""))

        val result = runBlocking {
            // In order: form id 12, rating 4, two option slugs, comment, debug 0, auto-submit true
            // and no event tag.
            ApiManager.submitForm(12, "rate-app", 4, "fast,cheap", "Nice", 0, true, null)
        }

        assertEquals("Thanks", (result as ApiResult.Success).data?.title)
        val request = server.takeRequest()
        assertEquals("/forms/rate-app/submit", request.path)
        val fields = request.fields()
        // Only the submission's own keys plus two common ones are compared, so the device id and
        // language need not be known.
        assertEquals(mapOf("form_id" to "12", "rating" to "4", "selected_options" to "fast,cheap", "comment" to "Nice",
            "is_auto_submit" to "true", "metadata" to "plan=pro", "debug" to "0", "app_secret" to "s3cret"),
            fields.filterKeys { it in setOf("form_id", "rating", "selected_options", "comment", "is_auto_submit", "metadata", "debug", "app_secret") })
        // The null event tag is left out of the body, not sent empty.
        assertNull(fields["event_tag"])
    }

    @Test
    fun errorStatusAndUnreachableServerGiveFailures() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("unknown app"))
        val refused = runBlocking { ApiManager.requestForm("rate-app", 0, null) }
        assertTrue((refused as ApiResult.Failure).error.message!!.contains("401"))

        // With the server stopped the connection fails, so this call takes the exception path
        // rather than the status path.
        server.shutdown()
        val unreachable = runBlocking { ApiManager.submitForm(1, "rate-app", 1, null, null, 0, false, null) }
        assertTrue((unreachable as ApiResult.Failure).error.message!!.startsWith("The feedback request failed"))
    }

    @Test
    fun settingsAreIgnoredWhileADialogIsShown() {
        assertNull(FeedbackSdk.getCurrentMetadata())
        FeedbackSdk.setUserId("user-1")
        // A blank id clears the stored one, which then reads back as the empty string.
        FeedbackSdk.setUserId(" ")
        assertEquals("", FeedbackSdk.getCurrentUserId())

        // Any non-null view here counts as a shown dialog; the finally block clears it so later
        // tests are not affected.
        FeedbackSdk.mCurrentFeedbackDialogView = View(RuntimeEnvironment.getApplication())
        try {
            FeedbackSdk.setLanguage("de")
            FeedbackSdk.setUserId("user-2")
            FeedbackSdk.setMetadata("m")
        } finally {
            FeedbackSdk.mCurrentFeedbackDialogView = null
        }
        assertEquals("", FeedbackSdk.getCurrentLanguage())
        assertEquals("", FeedbackSdk.getCurrentUserId())
        assertNull(FeedbackSdk.getCurrentMetadata())
    }
}
