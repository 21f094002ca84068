package br.cdn.tv.br.stbnative

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Path
import java.security.Permission
import java.time.Duration

/**
 * The app's start on this machine, where Robolectric is the Android host: starts the stub server,
 * then MainActivity, and hands it what a remote and an on-screen keyboard would. Each word of
 * -Dkeys is a key (UP, DPAD_UP, 5, ENTER, BACK, MENU...), keys joined by + (BACK+BACK) pressed
 * without a pause, or else text typed into the next empty field. After each, it lets the app work
 * for a while, takes up the activities the app started and prints what is on screen; at the end it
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
        // as on a device, the public Downloads folder lies in the external storage that file_paths.xml names
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        val server = StubServer.start(System.getProperty("port", "8080").toInt(), Path.of("stubs/data"))
        // the app's own activities, the one in front last
        val activities = mutableListOf<ActivityController<out Activity>>(Robolectric.buildActivity(MainActivity::class.java).setup())
        settle(activities.last().get())
        follow(activities)
        show("start", activities.last().get())
        // the app's exit (exitProcess) ends the start, not the VM
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw Exit(status)
            override fun checkPermission(perm: Permission) {}
        })
        try {
            for (word in System.getProperty("keys", "").split(" ").filter { it.isNotBlank() }) {
                // keys joined by + are pressed one right after the other
                for (part in word.split("+")) {
                    press(part, activities.last().get())
                    shadowOf(Looper.getMainLooper()).idle()
                }
                settle(activities.last().get())
                follow(activities)
                show(word, activities.last().get())
            }
        } catch (exit: Exit) {
            println("the app exits (${exit.status})")
        } finally {
            System.setSecurityManager(null)
        }
        val root = activities.last().get().window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
        // the one in front is stopped, the ones under it already are
        activities.last().pause().stop()
        activities.reversed().forEach { it.destroy() }
        server.stop(0)
    }

    private class Exit(val status: Int) : SecurityException()

    /** A key, or else text typed into the next empty field (a word such as "." with neither only lets time pass). */
    private fun press(word: String, activity: Activity) {
        // keys and text go to the window in front: a dialog, else the activity
        val dialog = ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)
        val window = dialog?.window ?: activity.window
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + word.uppercase())
        if (code != KeyEvent.KEYCODE_UNKNOWN) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                val handled = dialog?.dispatchKeyEvent(KeyEvent(action, code)) ?: activity.dispatchKeyEvent(KeyEvent(action, code))
                // an arrow that no view took moves the focus, as a device's view root does
                val direction = arrows[code]
                if (!handled && action == KeyEvent.ACTION_DOWN && direction != null) {
                    window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
                }
            }
        } else if (word != ".") {
            val field = views(window.decorView).filterIsInstance<EditText>().firstOrNull { it.text.isEmpty() }
            field?.requestFocus()
            field?.setText(word)
            field?.focusSearch(View.FOCUS_DOWN)?.requestFocus()
        }
    }

    /** What the app started that belongs to another app (the package installer, a system setting...). */
    private val opened = mutableListOf<Intent>()

    private val arrows = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT
    )

    /**
     * Does what a device does with the activities the app started: one of this app's comes up in
     * front, another app's is named; an activity that finished gives the screen back to the one under it.
     */
    private fun follow(activities: MutableList<ActivityController<out Activity>>) {
        while (activities.size > 1 && activities.last().get().isFinishing) {
            activities.removeLast().pause().stop().destroy()
            activities.last().restart().resume()
            settle(activities.last().get())
        }
        val front = activities.last().get()
        // Robolectric hands the newest first
        for (intent in generateSequence { shadowOf(front).nextStartedActivity }.toList().reversed()) {
            val component = intent.component
            if (component?.packageName != front.packageName) {
                opened += intent
                continue
            }
            // the one in front is stopped; CLEAR_TOP ends it and the ones under it down to the same activity
            activities.last().pause().stop()
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && activities.any { it.get().componentName == component }) {
                do { val ended = activities.removeLast().destroy().get() } while (ended.componentName != component)
            }
            @Suppress("UNCHECKED_CAST")
            activities += Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
            settle(activities.last().get())
        }
    }

    /** Runs the main looper, with its clock, in step with the background work for two seconds, drawing frames. */
    private fun settle(activity: Activity) {
        val root = activity.window.decorView
        val screen = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            root.draw(screen)
            Thread.sleep(100)
        }
    }

    private fun show(step: String, activity: Activity) {
        println("== after $step ==")
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .forEach { println("  " + (it.transformationMethod?.getTransformation(it.text, it) ?: it.text)) }
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { dialog ->
            views(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
                .forEach { println("  [dialog] " + it.text) }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  [toast] $it") }
        ShadowToast.reset()
        opened.forEach { println("  opens: $it") }
        opened.clear()
    }

    private fun views(view: View): List<View> {
        return listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    }
}
