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
import androidx.fragment.app.Fragment
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.InetSocketAddress
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/** Lets a test change a setting of assets/config.properties. */
@Implements(Config::class)
class ShadowConfig {
    @RealObject
    private lateinit var config: Config

    @Implementation
    fun get(key: PropertiesEnum): String? {
        // An override in settings wins. Otherwise Shadow.directlyOn calls the real Config.get on
        // the injected object and skips this shadow, so the call does not come back here.
        return settings[key] ?: Shadow.directlyOn<String?, Config>(
            config, Config::class.java, "get", ClassParameter.from(PropertiesEnum::class.java, key))
    }

    companion object {
        /**
         * Static, so it outlives a single test; startServer clears it before each one.
         */
        val settings = HashMap<PropertiesEnum, String>()
    }
}

/** MainActivity with the stub server on BASE_URL's port, as the app runs it. */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["br.cdn.tv.br.stbnative.utils.config"], shadows = [ShadowConfig::class])
abstract class AppTest {
    var server: HttpServer? = null
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startServer() {
        ShadowConfig.settings.clear()
        // Off by default so a start does not run the update check. UpdateTest turns it on in its
        // own @Before, which JUnit runs after this one.
        ShadowConfig.settings[PropertiesEnum.SHOULD_UPDATE_XML] = "false"
        server = StubServer.start(8080, Path.of("stubs/data"))
    }

    @After
    fun stopServer() {
        // Null-safe because UpdateTest may have stopped the server and set it to null.
        server?.stop(0)
    }

    /** Replaces the stub with a server that answers each path with a status and a body; counts the calls. */
    fun serve(vararg replies: Pair<String, Pair<Int, String>>): Map<String, Int> {
        // Concurrent because the handlers count calls on the server's threads while the test reads
        // the map.
        val calls = ConcurrentHashMap<String, Int>()
        // Frees port 8080, which the new server binds next.
        server?.stop(0)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
            // HttpServer matches a request to the context with the longest prefix of its path, so
            // a listed path also answers its subpaths, and unlisted paths get its default 404.
            replies.forEach { (path, reply) ->
                createContext(path) {
                    calls.merge(path, 1, Int::plus)
                    // A length of 0 sends the body chunked, so a body of any length works, an
                    // empty one too.
                    it.sendResponseHeaders(reply.first, 0)
                    it.responseBody.use { out -> out.write(reply.second.toByteArray()) }
                }
            }
            start()
        }
        // The map fills as calls come in, and a path that was never called has no key.
        return calls
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Lets time pass, on the main looper's clock and in real time, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The budget is 15 seconds of real time. Each round adds 50 ms on the looper's clock and
        // sleeps about 50 ms.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            // The real sleep lets background threads, such as network calls, make progress between
            // checks.
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Draws the screen for a second of frames, as a device does, so that animations run. */
    fun frames() {
        val screen = Canvas(Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888))
        // 20 rounds of 50 ms give one second of looper time, with a draw after each round.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            activity.window.decorView.draw(screen)
        }
    }

    fun shown(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.nav_container)

    /** Logs in through the login screen. */
    fun logIn(user: String, password: String) {
        // Launches only once, so a test can log in again on the same activity.
        if (!::controller.isInitialized) launch()
        type(user, password)
        activity.findViewById<View>(R.id.login).performClick()
    }

    /** Logs in and waits for the first channel to play. */
    fun signIn(user: String = "ana", password: String = "1234"): PlayerFragment {
        logIn(user, password)
        // Done once the player fragment shows and has a media item.
        waitFor("the player") { (shown() as? PlayerFragment)?.exoPlayer?.currentMediaItem != null }
        return shown() as PlayerFragment
    }

    fun type(vararg texts: String) {
        waitFor("the login screen") { activity.findViewById<View>(R.id.login) != null }
        // The texts go to the EditTexts in view order, the first field getting the first text; zip
        // drops whatever has no partner.
        views(activity.window.decorView).filterIsInstance<EditText>().zip(texts).forEach { (field, text) -> field.setText(text) }
    }

    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // Runs only tasks that are already due; delayed ones need the clock moved.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)

    /**
     * Joins the visible TextViews in view order with "|", so a line split over several views reads
     * as "101| - |Jornal 24h".
     */
    fun texts(view: View): String = views(view).filterIsInstance<TextView>().filter { it.isShown }.joinToString("|") { it.text }

    fun views(view: View): List<View> {
        // Depth-first, each parent before its children, with the root included.
        return listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    }

    fun PlayerFragment.streamUrl(): String = exoPlayer!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    fun assertContains(text: String, part: String) = assertTrue("'$part' in '$text'", text.contains(part))
}
