/*
 * Builds ExampleActivity under Robolectric, whose onCreate starts FeedbackSdk and asks it for a
 * dialog. The test then polls until a view tagged feedback-dialog or a toast appears. It prints
 * every visible non-blank text in that view tree, or the toast text when no such view exists.
 * Last, it draws the whole window into a bitmap and writes it as a PNG.
 */
package us.renlavex.feedbacksdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import us.renlavex.feedbacksdk.FeedbackSdk
import us.renlavex.feedbacksdk.waitFor
import java.io.File
import java.time.Duration

/** The host app's part: start the library, then show the form named by -Dslug. */
class ExampleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FeedbackSdk.init(application, "demo.app", "demo-secret")
        FeedbackSdk.showFeedbackDialog(this, System.getProperty("slug", "rate-app"), "example", true)
    }
}

/**
 * Runs the example under Robolectric against stubs/backend.py (see the README): prints the texts
 * that the dialog shows, or the debug toast's error, and saves the screen as a PNG to -Dpng.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackExample {

    @Test
    fun showTheDialog() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Either outcome ends the wait: a dialog means the form loaded, and a toast carries the
        // failure.
        waitFor { content.findViewWithTag<View>("feedback-dialog") != null || ShadowToast.getLatestToast() != null }
        // Advancing the main looper's clock by one second runs pending animation frames, so the
        // views and the screenshot show the dialog at rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // let the dialog slide in

        val dialog = content.findViewWithTag<View>("feedback-dialog")
        if (dialog == null) println("Error toast: " + ShadowToast.getTextOfLatestToast())
        else printTexts(dialog)

        val decor = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out, which setup() ensures.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // A relative default path resolves against the JVM's working directory.
        val png = File(System.getProperty("png", "target/feedback.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $png")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Buttons and EditTexts are TextViews, so their labels and hints-free text print too.
        if (view is TextView && view.text.isNotBlank()) println("Dialog shows: " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
