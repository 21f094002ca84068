/*
 * Covers the session from login to logout, against StubServer or, where a test calls serve,
 * against fixed replies. The app keeps the session in its default shared preferences: "userName",
 * "rtoken", and the renewal answer as JSON under "userData", which session parses. Tests that seed
 * "rtoken" before launch start from a saved session, so the app renews it instead of showing the
 * login screen. Other tests call AuthService or PlayerFragment methods directly inside
 * runBlocking.
 */
package br.cdn.tv.br.stbnative

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.ListView
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.NoChannel
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.channel.refreshTokenAfter
import br.cdn.tv.br.stbnative.network.NetworkFragment
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Log in, resume, token renewal and expiry, logout, no channels and auto-start. */
class SessionTest : AppTest() {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * Read afresh on each access, so it reflects the latest saved answer.
     */
    private val session get() = Gson().fromJson(prefs.getString("userData", ""), AuthRenewResponseDTO::class.java)

    @Test
    fun logInSavesTheSessionAndPlays() {
        val player = signIn()
        assertEquals("ana", prefs.getString("userName", null))
        assertEquals(16, session.rating)
        // The stream uses the access token of the saved session.
        assertContains(player.streamUrl(), "/hls/1.m3u8?t=" + session.token)
    }

    @Test
    fun emptyFieldOrWrongPasswordStaysOnLogin() {
        logIn("ana", "")
        // An empty field is refused on the spot with a toast.
        assertEquals(activity.getString(R.string.fill_user_password), ShadowToast.getTextOfLatestToast())
        logIn("ana", "wrong")
        // The server's refusal message, taken from StubServer's 401 body, shows as the toast.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid user or password" }
        assertTrue(shown() is LoginFragment)
        // A refused login saves no refresh token.
        assertNull(prefs.getString("rtoken", null))
    }

    @Test
    fun savedSessionIsRenewedAtStart() {
        val player = signIn()
        val first = session.token
        // Tears the activity down, which must release its player.
        controller.pause().stop().destroy()
        assertTrue("the player is released", player.exoPlayer!!.isReleased)
        // A new controller, so activity now refers to the new instance.
        launch()
        waitFor("the player") { shown() is PlayerFragment }
        // StubServer makes a new token for every renewal, so a changed token proves the start
        // renewed the session.
        assertNotEquals(first, session.token)
    }

    @Test
    fun unexpectedErrorsAreRetriedThenNetworkScreen() {
        prefs.edit().putString("rtoken", "r").apply()
        // Status 200 with a body that is not valid JSON, so each renewal fails unexpectedly.
        val calls = serve("/auth/renew" to (200 to "["))
        launch()
        waitFor("the network screen") { shown() is NetworkFragment }
        assertTrue("retried: $calls", calls.getValue("/auth/renew") > 2)
    }

    @Test
    fun channelListFailureGoesBackToLogin() {
        prefs.edit().putString("rtoken", "r").apply()
        // Only these two paths answer; /channels fails with 500 after a good renewal.
        val calls = serve("/auth/renew" to (200 to """{"token":"t","expire":1,"rating":16}"""), "/channels" to (500 to ""))
        launch()
        waitFor("the login screen") { shown() is LoginFragment }
        // The failure goes back to login without a second renewal.
        assertEquals("renewals at one start", 1, calls["/auth/renew"])
        // an answer that comes once the screen has stopped still changes it
        val login = shown()
        controller.pause().stop()
        activity.init()
        waitFor("the new login screen") { shown() !== login }
    }

    @Test
    fun refusedRefreshTokenRemovesTheSessionOnlyWhenRenewing() = runBlocking {
        prefs.edit().putString("rtoken", "unknown").putString("userName", "ana").apply()
        val service = AuthService(RuntimeEnvironment.getApplication())
        // This variant keeps the saved fields on a 401.
        assertEquals(Status.UNAUTHORIZED, service.refreshTokenWithoutRemoveFields("unknown").status)
        assertEquals("unknown", prefs.getString("rtoken", null))
        // This one removes the refresh token and the user name on a 401.
        assertEquals(Status.UNAUTHORIZED, service.refreshToken("unknown").status)
        assertNull(prefs.getString("rtoken", null))
        assertNull(prefs.getString("userName", null))
    }

    @Test
    fun tokenIsRenewedAfterATenthOfItsLifetime() {
        val player = signIn()
        val first = player.token
        // Renews at once and sets the next renewal time.
        runBlocking { player.refreshTokenAfter(0) }
        assertNotEquals(first, player.token)
        val remaining = player.expire - System.currentTimeMillis()
        // StubServer gives 120-second tokens, so the new expiry lies 100 to 120 seconds ahead.
        assertTrue("remaining $remaining", remaining in 100_000..120_000)
        // The next renewal comes after a tenth of the time left, give or take a second. For
        // example, with 119500 ms left it must fall between 10950 and 12950 ms.
        assertTrue("renews after ${player.tokenRenewTime}", player.tokenRenewTime in remaining / 10 - 1000..remaining / 10 + 1000)
    }

    @Test
    fun nearExpiryRestartsTheAppWhenRenewalFailedElseTheStream() {
        val player = signIn()
        // Sets the expiry 200 ms ahead, near enough for the check to act.
        player.expire = System.currentTimeMillis() + 200
        player.checkTokenExpire()
        // The token has not changed, so the renewal counts as failed and the app restarts
        // MainActivity.
        waitFor("the restart") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        player.expire = System.currentTimeMillis() + 200
        player.checkTokenExpire()
        Thread.sleep(100)
        // A token changed while the check is pending counts as renewed, so only the stream
        // restarts with it.
        player.token = "renewed"
        waitFor("the stream restart") { player.streamUrl().endsWith("t=renewed") }
    }

    @Test
    fun nearExpiryInEconomicModeAsksIfStillWatching() {
        // This account is in economic mode, set by the economic field StubServer sends.
        val player = signIn("bia", "abcd")
        player.expire = System.currentTimeMillis() + 200
        player.checkTokenExpire()
        Thread.sleep(100)
        player.token = "renewed"
        // In economic mode, the renewed token brings up the still-watching question.
        waitFor("the question") { dialog() != null }
        assertContains(texts(dialog()!!.window!!.decorView), activity.getString(R.string.still_watching_channel))
    }

    @Test
    fun logoutEndsTheSessionAtTheServer() {
        val player = signIn()
        val rtoken = player.rtoken!!
        activity.getNavigationView().menu.performIdentifierAction(R.id.user, 0)
        val hello = dialog()!!
        assertContains(texts(hello.window!!.decorView), "Hello, ana")
        assertContains(texts(hello.window!!.decorView), "version-1.2.19 BUILD: 94")
        // Row 0 of the user dialog is the logout entry, which the positive button confirms next.
        hello.findViewById<ListView>(R.id.list_view).performItemClick(null, 0, 0)
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the login screen") { shown() is LoginFragment }
        assertNull(prefs.getString("rtoken", null))
        // StubServer drops the session at logout, so it refuses the old refresh token.
        assertEquals(Status.UNAUTHORIZED, runBlocking { AuthService(activity).refreshTokenWithoutRemoveFields(rtoken) }.status)
    }

    @Test
    fun noLogoutHidesTheUserItem() {
        ShadowConfig.settings[PropertiesEnum.NO_LOGOUT] = "true"
        signIn()
        assertFalse(activity.getNavigationView().menu.findItem(R.id.user).isVisible)
    }

    @Test
    fun accountWithoutChannelsSaysSo() {
        // This account has no channels.
        logIn("caio", "5678")
        waitFor("the no-channel screen") { shown() is NoChannel }
        assertContains(texts(activity.window.decorView), activity.getString(R.string.no_channels))
    }

    @Test
    fun autoStartAsksForTheOverlayPermission() {
        ShadowConfig.settings[PropertiesEnum.SHOULD_AUTO_START] = "true"
        launch()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The overlay settings screen for this app's package.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", request.intent.action)
        assertEquals("package:" + activity.packageName, request.intent.dataString)
    }
}
