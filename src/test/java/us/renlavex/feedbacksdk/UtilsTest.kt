/*
 * Unit checks of the utility layer under Robolectric: toasts, keyboard control, hashing, tablet
 * detection, font and colour parsing, stored user ids, the device id fallback, the shrink-on-touch
 * click rule and image loading over a mock server. Tests that touch CacheUtils or DeviceUtils
 * initialise Hawk first.
 */
package us.renlavex.feedbacksdk

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.orhanobut.hawk.Hawk
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import us.renlavex.feedbacksdk.util.CacheUtils
import us.renlavex.feedbacksdk.util.DeviceUtils
import us.renlavex.feedbacksdk.util.ToastUtils
import us.renlavex.feedbacksdk.util.extension.hideKeyboard
import us.renlavex.feedbacksdk.util.extension.isThisATablet
import us.renlavex.feedbacksdk.util.extension.load
import us.renlavex.feedbacksdk.util.extension.md5
import us.renlavex.feedbacksdk.util.extension.parseColorHex
import us.renlavex.feedbacksdk.util.extension.parseFont
import us.renlavex.feedbacksdk.util.extension.setShrinkOnTouchAnimation
import us.renlavex.feedbacksdk.util.extension.sha256
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun toastsShowAMessageButNotABlankOneOrOnAFinishingActivity() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        ToastUtils.showWarning(controller.get(), "Careful")
        assertEquals("Careful", ShadowToast.getTextOfLatestToast())

        // A blank message and a finishing activity both produce no toast, so the count stays at
        // the one warning.
        ToastUtils.showSuccess(controller.get(), " ")
        controller.get().finish()
        ToastUtils.showError(controller.get(), "Not shown")
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun keyboardShowsAndHides() {
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val editText = EditText(activity)
        activity.setContentView(editText)
        // The edit text needs focus for the soft keyboard to open.
        editText.requestFocus()
        val imm = shadowOf(activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

        DeviceUtils.showKeyboard(activity)
        assertTrue(imm.isSoftInputVisible)
        DeviceUtils.hideKeyboard(activity)
        assertFalse(imm.isSoftInputVisible)
        // Showing with an explicit view, then hiding through the view extension, must also close
        // the keyboard.
        DeviceUtils.showKeyboard(activity, editText)
        editText.hideKeyboard()
        assertFalse(imm.isSoftInputVisible)
    }

    @Test
    fun hashesOfAKnownString() {
        // Lowercase hex digests of "abc", matching the standard MD5 and SHA-256 test vectors.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".sha256())
    }

    @Test
    fun aPhoneIsNoTablet() = assertFalse(RuntimeEnvironment.getApplication().isThisATablet())

    @Test
    @Config(qualifiers = "sw600dp")
    fun aSw600dpScreenIsATablet() = assertTrue(RuntimeEnvironment.getApplication().isThisATablet())

    @Test
    fun fontsByNameAndColoursFromHex() {
        val context = RuntimeEnvironment.getApplication()
        // A known font name gives a typeface, an unknown one null.
        assertNotNull("OpenSans-Bold".parseFont(context))
        assertNull("comic_sans".parseFont(context))

        // Unparseable hex gives null, or the given colour resource when a context and fallback are
        // passed.
        assertEquals(Color.RED, "#FF0000".parseColorHex())
        assertNull("red-ish".parseColorHex())
        assertEquals(Color.BLACK, "red-ish".parseColorHex(context, android.R.color.black))
    }

    @Test
    fun aBlankUserIdRemovesIt() {
        // Hawk must be set up before CacheUtils is used.
        Hawk.init(RuntimeEnvironment.getApplication()).build()
        CacheUtils.saveUserId("user-1")
        assertEquals("user-1", CacheUtils.getUserId())
        // Saving an empty id leaves getUserId returning the empty string.
        CacheUtils.saveUserId("")
        assertEquals("", CacheUtils.getUserId())
    }

    @Test
    fun aRefusedTelephonyDeviceIdFallsBackToAnotherId() {
        val context = RuntimeEnvironment.getApplication()
        Hawk.init(context).build()
        // The app holds the permission but the telephony service still refuses, so the device id
        // must come from another source and still be non-blank.
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        assertTrue(DeviceUtils.getDeviceUUID(context).isNotBlank())
    }

    @Test
    fun aShrinkingViewClicksOnReleaseButNotOnACancelledTouch() {
        val view = View(RuntimeEnvironment.getApplication())
        var clicks = 0
        view.setOnClickListener { clicks++ }
        view.setShrinkOnTouchAnimation()
        // Events at time 0 and point 0,0 with no meta state, enough for the touch listener.
        fun touch(action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

        touch(MotionEvent.ACTION_DOWN)
        // A cancelled touch must not click; a press and release click once.
        touch(MotionEvent.ACTION_CANCEL)
        assertEquals(0, clicks)
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        assertEquals(1, clicks)
    }

    @Test
    fun anImageLoadsThroughGlideApp() {
        // An 8 by 8 RGB image encoded as PNG in memory and served as image/png.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val server = MockWebServer()
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png.toByteArray())))
        val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        val imageView = ImageView(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(imageView) })

        // Requests the image at 20 by 20; waitFor runs until the loaded drawable is set.
        imageView.load(server.url("/a.png").toString(), 20, 20)

        waitFor { imageView.drawable != null }
        assertEquals("/a.png", server.takeRequest().path)
        server.shutdown()
    }
}
