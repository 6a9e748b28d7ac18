/*
 * Talks to the feedback backend over Retrofit: requestForm fetches a form by slug, submitForm
 * posts an answer, and both hand their fields to call. commonFields gathers the identity values
 * from FeedbackSdk and CacheUtils at the moment of the call. fields turns the pairs into strings
 * and drops nulls. call builds a service for the current baseUrl, runs the request on the IO
 * dispatcher and folds every outcome into an ApiResult, so baseUrl must be set before the first
 * call.
 */
package us.renlavex.feedbacksdk.api

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path
import us.renlavex.feedbacksdk.FeedbackSdk
import us.renlavex.feedbacksdk.model.Form
import us.renlavex.feedbacksdk.util.CacheUtils
import java.io.IOException

/**
 * The backend client. Every request is a form-encoded POST carrying the app's credentials, the
 * device id, user id, language, event tag and debug flag; the answer is a [Form] as JSON.
 */
object ApiManager {

    /**
     * Both endpoints return Response rather than a bare Form, so an error status arrives as a
     * value that call can inspect instead of an exception.
     */
    internal interface FeedbackService {
        @FormUrlEncoded
        @POST("forms/{slug}")
        suspend fun requestForm(@Path("slug") formSlug: String, @FieldMap fields: Map<String, String>): Response<Form>

        @FormUrlEncoded
        @POST("forms/{slug}/submit")
        suspend fun submitForm(@Path("slug") formSlug: String, @FieldMap fields: Map<String, String>): Response<Form>
    }

    /** The backend's address, read by FeedbackSdk.init from R.string.feedback_sdk_base_url. */
    internal var baseUrl = ""

    /**
     * One client is shared by every service that call builds, so connections are pooled across
     * requests.
     */
    private val okHttpClient = OkHttpClient()

    suspend fun requestForm(formSlug: String, isDebug: Int, eventTag: String?): ApiResult<Form?> = call {
        requestForm(formSlug, fields(commonFields(isDebug, eventTag)))
    }

    suspend fun submitForm(
        formId: Long,
        formSlug: String,
        ratingValue: Int,
        selectedOptions: String?,
        comment: String?,
        isDebug: Int,
        isAutoSubmit: Boolean,
        eventTag: String?
    ): ApiResult<Form?> = call {
        // Ints and Booleans are sent in their toString form, so rating 4 and isAutoSubmit true
        // become "4" and "true"; a null selectedOptions, comment or metadata leaves its key out
        // entirely.
        submitForm(formSlug, fields(commonFields(isDebug, eventTag) + listOf(
            "form_id" to formId,
            "rating" to ratingValue,
            "selected_options" to selectedOptions,
            "comment" to comment,
            "is_auto_submit" to isAutoSubmit,
            "metadata" to FeedbackSdk.getCurrentMetadata()
        )))
    }

    /**
     * isDebug travels as a number, so 1 becomes "1"; a null eventTag is dropped by fields.
     */
    private fun commonFields(isDebug: Int, eventTag: String?) = listOf(
        "app_package_id" to FeedbackSdk.mAppPackageName,
        "app_secret" to FeedbackSdk.mAppSecret,
        "device_id" to CacheUtils.getDeviceUUID(),
        "user_id" to CacheUtils.getUserId(),
        "language" to CacheUtils.getLanguageCode(),
        "event_tag" to eventTag,
        "debug" to isDebug
    )

    // Null values are left out of the request.
    private fun fields(pairs: List<Pair<String, Any?>>): Map<String, String> =
        pairs.mapNotNull { (key, value) -> value?.let { key to it.toString() } }.toMap()

    /**
     * The service is rebuilt on every call, so a changed baseUrl takes effect at once; an empty or
     * malformed baseUrl makes the builder throw inside the try, which ends as a Failure.
     */
    private suspend fun call(request: suspend FeedbackService.() -> Response<Form>): ApiResult<Form?> =
        withContext(Dispatchers.IO) {
            try {
                val service = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(FeedbackService::class.java)
                val response = service.request()
                // isSuccessful covers 200 to 299; a success with no body gives Success(null),
                // which is why the result type is Form?.
                if (response.isSuccessful) {
                    ApiResult.Success(response.body())
                } else {
                    ApiResult.Failure(IOException("The feedback server answered HTTP ${response.code()}: ${response.errorBody()?.string()}"))
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the calling coroutine still stops; otherwise the
                // general catch below would turn it into a Failure.
                throw e
            } catch (e: Exception) {
                ApiResult.Failure(IOException("The feedback request failed: ${e.message}", e))
            }
        }
}
