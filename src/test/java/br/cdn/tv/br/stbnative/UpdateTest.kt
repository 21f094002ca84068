/*
 * Starts the app with no saved session and the update check on. A higher version in the update XML
 * must be downloaded to Downloads and opened with ACTION_VIEW. The same version, a broken or empty
 * file, or no server must each end on the login screen with no installer.
 */
package br.cdn.tv.br.stbnative

import android.content.Intent
import android.os.Environment
import androidx.core.content.FileProvider
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The update check at a start without a session. */
class UpdateTest : AppTest() {

    @Before
    fun checkForUpdates() {
        ShadowConfig.settings[PropertiesEnum.SHOULD_UPDATE_XML] = "true"
        // as on a device, Downloads lies in the external storage; FileProvider keeps an earlier test's roots
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    private fun installer(): Intent? {
        // Takes the started intents in order until one has ACTION_VIEW, dropping the others, and
        // gives null once none are left.
        return generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        // 95 is above the build the app reports, 94.
        serve(
            "/apks/update-stb.xml" to (200 to "<update><version>95</version><apk>/apks/stb-95.apk</apk></update>"),
            "/apks/stb-95.apk" to (200 to "APK 95")
        )
        launch()
        var install: Intent? = null
        // Keeps the intent, because installer consumes each intent it reads.
        waitFor("the installer") { installer()?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("APK 95", File(downloads, "stb-95.apk").readText())
    }

    @Test
    fun sameUnparsableOrUnreachableUpdateShowsLogin() {
        // A null body keeps the current server. The first case relies on StubServer's own file, so
        // it must come before any serve.
        val replies = listOf("the stub's 94" to null, "unparsable" to "<update><version>", "empty" to "", "unreachable" to null)
        for ((case, body) in replies) {
            if (body != null) serve("/apks/update-stb.xml" to (200 to body))
            // Leaves no server at all, and null makes stopServer skip it.
            if (case == "unreachable") server = server!!.stop(0).let { null }
            launch()
            waitFor("the login screen when the update is $case") { shown() is LoginFragment }
            assertNull(case, installer())
            // Ends this activity before the next case launches a new one.
            controller.pause().stop().destroy()
        }
    }
}
