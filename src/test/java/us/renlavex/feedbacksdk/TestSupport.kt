/*
 * Helpers shared by the Robolectric tests: a bare activity host, a polling wait, a parser for
 * form-encoded request bodies and a JSON reply builder.
 */
package us.renlavex.feedbacksdk

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.time.Duration

class TestActivity : AppCompatActivity()

/** Runs the main looper (and its animations) until [condition] holds, waiting for network threads. */
fun waitFor(condition: () -> Boolean) {
    /**
     * At most 300 rounds of 50 ms looper time and 10 ms real sleep, about 15 s simulated and 3 s
     * real; the sleep gives IO threads time to answer.
     */
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in time")
}

fun RecordedRequest.fields(): Map<String, String> = body.readUtf8().split("&").filter { it.isNotEmpty() }.associate {
    // Splitting at the first = keeps any = signs inside values, and decoding turns fast%2Ccheap
    // back into fast,cheap.
    val (key, value) = it.split("=", limit = 2)
    URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
}

fun jsonResponse(json: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(json)
