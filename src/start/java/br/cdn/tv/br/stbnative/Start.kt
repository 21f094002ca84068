package br.cdn.tv.br.stbnative

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Path
import java.time.Duration

/**
 * The app's start on this machine, where Robolectric is the Android host: starts the stub server,
 * then MainActivity, and hands it what a remote and an on-screen keyboard would. Each word of
 * -Dkeys is a key (UP, DPAD_UP, 5, ENTER, BACK, MENU...) or else text typed into the next empty
 * field. After each, it lets the app work for a while and prints what is on screen; at the end it
 * writes target/screen.png.
 *   mvn -q test -Dtest=Start -Dkeys="ana 1234 ENTER DPAD_UP"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        // a set-top box has no touch screen: the remote moves the focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val server = StubServer.start(System.getProperty("port", "8080").toInt(), Path.of("stubs/data"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle(activity)
        show("start", activity)
        for (word in System.getProperty("keys", "").split(" ").filter { it.isNotBlank() }) {
            // keys and text go to the window in front: a dialog, else the activity
            val dialog = ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)
            val code = KeyEvent.keyCodeFromString("KEYCODE_" + word.uppercase())
            if (code != KeyEvent.KEYCODE_UNKNOWN) {
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    dialog?.dispatchKeyEvent(KeyEvent(action, code)) ?: activity.dispatchKeyEvent(KeyEvent(action, code))
                }
            } else {
                val field = views((dialog?.window ?: activity.window).decorView).filterIsInstance<EditText>().firstOrNull { it.text.isEmpty() }
                field?.requestFocus()
                field?.setText(word)
                field?.focusSearch(View.FOCUS_DOWN)?.requestFocus()
            }
            settle(activity)
            show(word, activity)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
        controller.pause().stop().destroy()
        server.stop(0)
    }

    /** Runs the main looper, with its clock, in step with the background work for two seconds, drawing frames. */
    private fun settle(activity: MainActivity) {
        val root = activity.window.decorView
        val screen = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            root.draw(screen)
            Thread.sleep(100)
        }
    }

    private fun show(step: String, activity: MainActivity) {
        println("== after $step ==")
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .forEach { println("  " + (it.transformationMethod?.getTransformation(it.text, it) ?: it.text)) }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { dialog ->
            views(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
                .forEach { println("  [dialog] " + it.text) }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  [toast] $it") }
        ShadowToast.reset()
    }

    private fun views(view: View): List<View> {
        return listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    }
}
