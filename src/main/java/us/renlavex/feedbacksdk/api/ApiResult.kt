/*
 * Outcome of an ApiManager call, either the parsed data or the error; Failure extends
 * ApiResult<Nothing> so it fits any ApiResult<T>.
 */
package us.renlavex.feedbacksdk.api

sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()

    data class Failure(val error: Throwable) : ApiResult<Nothing>()
}
