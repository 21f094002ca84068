/*
 * Drives the signed-in player through remote keys, a swipe, the drawer and menus, and checks which
 * stream plays and what the screen and dialogs show. Every test begins with start, which signs in
 * through AppTest and waits a real second. later then moves the main looper's clock so that the
 * app's delayed steps, such as a held zap, the end of digit entry or a reconnect, run at once.
 * playing waits for the stream URL of a channel id with the current token, and the tests read
 * channel and guide state from the fragment's private channelsList by reflection.
 */
package br.cdn.tv.br.stbnative

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import br.cdn.tv.br.stbnative.channel.Channels
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.channel.epg.Epg
import br.cdn.tv.br.stbnative.channel.epg.Program
import br.cdn.tv.br.stbnative.presentation.VodActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.security.Permission
import java.time.Duration
import java.util.Date

/** The player and the remote's keys. */
class PlayerTest : AppTest() {
    private lateinit var player: PlayerFragment
    /**
     * Read by field name on each access, so it always gives the object the fragment holds at that
     * moment.
     */
    private val channels get() = ReflectionHelpers.getField<Channels>(player, "channelsList")
    /**
     * The current channel's guide; the !! fails the test when no guide is loaded.
     */
    private val epg get() = channels.currentChannel.epg!!

    private fun start(): PlayerFragment {
        player = signIn()
        // a first frame lays the screen out; quick presses are told apart by the time since the start
        later(1)
        // A real sleep, because idleFor moves only the looper's clock.
        Thread.sleep(1000)
        return player
    }

    private fun keys(vararg codes: Int) = codes.forEach { key(it) }

    private fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Takes a channel id, as in StubServer's /hls/<id>.m3u8 paths: typing 103 leads to playing(3)
     * here. The token is checked too, so a stream with another token does not count.
     */
    private fun playing(channel: Int) = waitFor("channel $channel") { player.streamUrl().contains("/hls/$channel.m3u8?t=" + player.token) }

    @Test
    fun playsTheChannelStreamWithOverlayGuideAndPoster() {
        start()
        playing(1)
        // The number, the separator and the name are separate TextViews, hence the bars.
        waitFor("the overlay once the stream is ready") { texts(player.requireView()).contains("101| - |Jornal 24h") }
        val overlay = texts(player.requireView())
        assertContains(overlay, epg.programsList[0].title)
        assertContains(overlay, epg.programsList[1].title)
        // ENTER tunes at once, without the wait that otherwise ends digit entry.
        keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER)
        playing(3)
        // StubServer gives a poster URL only to channels it lists as audio-only, and the artwork
        // must have loaded as a bitmap.
        assertNotNull((player.exoView.defaultArtwork as BitmapDrawable).bitmap)
        assertTrue("the poster shows", player.exoView.useArtwork)
    }

    @Test
    fun upAndDownZapAndWrapQuickPressesWait() {
        start()
        // Down from the first channel wraps round to the last, id 4.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        playing(4)
        // A press that quickly follows another is held back, so the stream stays on 4 until the
        // looper's clock moves.
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(player.streamUrl().contains("/hls/4.m3u8"))
        // Two seconds later the held press applies and wraps up to id 1.
        later(2)
        playing(1)
        // An upward swipe over the video, with y going from 400 to 100, moves to the next channel
        // after the same wait.
        swipe(0f, 400f, 0f, 100f)
        later(2)
        playing(2)
        // keys still zap after the screen was paused and resumed
        controller.pause().resume()
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(101, channels.currentChannel.number)
    }

    private fun swipe(x1: Float, y1: Float, x2: Float, y2: Float) {
        val time = SystemClock.uptimeMillis()
        // The times come from SystemClock, the looper's clock. Only a down and an up event are
        // sent, 100 ms apart, with no move events between them.
        player.exoView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0))
        player.exoView.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x2, y2, 0))
    }

    @Test
    fun digitsTuneByNumberUnlessUnknownOrCancelled() {
        start()
        keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4)
        // The typed digits show in channel_number_switch before any tuning.
        assertEquals("104", player.requireView().findViewById<android.widget.TextView>(R.id.channel_number_switch).text.toString())
        // Without ENTER, the entry ends by itself within six seconds and tunes.
        later(6)
        playing(4)
        // 99 matches no channel, so a toast says so.
        keys(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER)
        assertEquals(activity.getString(R.string.channel_unavailable), ShadowToast.getTextOfLatestToast())
        // BACK drops the typed 101. After the wait the box is hidden and 104 still plays.
        keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_BACK)
        later(6)
        assertFalse(player.requireView().findViewById<android.view.View>(R.id.channel_number_switch).isShown)
        assertEquals(104, channels.currentChannel.number)
    }

    @Test
    fun leftAndRightBrowseTheGuideWithinItsEnds() {
        start()
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0, epg.currentProgram)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1, epg.currentProgram)
        // More than the two programmes of a now-and-next guide, so the full guide has been loaded.
        assertTrue("the full guide", epg.programsList.size > 2)
        assertContains(texts(player.requireView()), epg.programsList[1].title)
        // The test presses two more times than there are programmes. RIGHT stops at index size -
        // 2, for example index 8 of 10 programmes.
        repeat(epg.programsList.size + 2) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(epg.programsList.size - 2, epg.currentProgram)
        repeat(epg.programsList.size + 2) { key(KeyEvent.KEYCODE_DPAD_LEFT) }
        assertEquals(0, epg.currentProgram)
        // a guide down to its last programme shows it, with no next one
        channels.currentChannel.addEpg(Epg(1, listOf(Program(Date(), Date(System.currentTimeMillis() + 60000), "Last Show")), 1))
        // LEFT makes the player show the one-programme guide just set.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertContains(texts(player.requireView()), "Last Show")
    }

    @Test
    fun drawerGroupsChannelsByCategoryAndPlaysTheChosenOne() {
        start()
        // ENTER with no digits pending opens the drawer.
        key(KeyEvent.KEYCODE_ENTER)
        // Lets the drawer's opening animation run.
        frames()
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        val menu = activity.getNavigationView().menu as MenuBuilder
        val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        // Category titles sit beside channel items titled "number - name".
        assertTrue(titles.toString(), titles.containsAll(listOf("News", "Movies", "Music", "104 - Kids TV")))
        menu.performItemAction(menu.findItem(4), 0)
        playing(4)
        // A category item opens a dialog listing its channels.
        menu.performItemAction(menu.getItem(titles.indexOf("Music")), 0)
        val list = dialog()!!.findViewById<ListView>(R.id.list_view)
        // Builds row 0 to check that its logo loaded as a bitmap.
        val logo = list.adapter.getView(0, null, list).findViewById<ImageView>(R.id.imgIcon).drawable
        assertNotNull((logo as BitmapDrawable).bitmap)
        list.performItemClick(null, 0, 0)
        playing(3)
    }

    @Test
    fun menuKeyShowsTheChannelListUntilLeftAlone() {
        start()
        key(KeyEvent.KEYCODE_MENU)
        val menuView = ReflectionHelpers.getField<br.cdn.tv.br.stbnative.channel.Menu>(player, "menu").menuView
        // Channels are listed in order as "number - name".
        assertContains(texts(menuView), "101 - Jornal 24h|102 - Cinema Max")
        assertContains(texts(menuView), "v1.2.19")
        // 52 seconds of looper time pass in all, after which the list has hidden itself.
        later(26)
        later(26)
        assertFalse(menuView.isShown)
    }

    @Test
    fun ratedChannelAsksForTheParentalPassword() {
        start()
        // Channel 102 has a rating that needs the parental password.
        keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER)
        waitFor("the password dialog") { dialog() != null }
        val ask = dialog() as AlertDialog
        val input = views(ask.window!!.decorView).filterIsInstance<EditText>().first()
        // This is not the parental password, so the dialog stays open and shows invalid_password.
        input.setText("1234")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(ask.isShowing)
        assertContains(texts(ask.window!!.decorView), activity.getString(R.string.invalid_password))
        // This one is accepted: the dialog closes and playback resumes.
        input.setText("0000")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(ask.isShowing)
        assertTrue(player.exoPlayer!!.playWhenReady)
    }

    @Test
    fun playbackErrorReconnectsAfterTenSecondsUnlessGoBack() {
        start()
        val token = player.token
        // StubServer answers 401 to an unknown token, so the next stream fails.
        player.token = "expired"
        keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_ENTER)
        waitFor("the error dialog") { dialog() != null }
        assertContains(texts(dialog()!!.window!!.decorView), activity.getString(R.string.channel_cannot_displayed))
        // The real token goes back so that the reconnect succeeds.
        player.token = token
        // Eleven seconds go past the ten-second reconnect wait.
        later(11)
        playing(4)
        player.token = "expired"
        // Replays the current channel with the bad token to bring the error back.
        player.restoreChannel()
        waitFor("the error dialog") { dialog() != null }
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // After the neutral button no reconnect comes, so eleven seconds later the stream still
        // carries the bad token.
        player.token = token
        later(11)
        assertTrue(player.streamUrl().endsWith("expired"))
    }

    @Test
    fun streamingItemOpensTheVideos() {
        start()
        val streaming = activity.getNavigationView().menu.findItem(R.id.streaming)
        // The item turns visible only after an asynchronous step, so the test waits for it.
        waitFor("the streaming item") { streaming.isVisible }
        activity.getNavigationView().menu.performIdentifierAction(R.id.streaming, 0)
        val intent = shadowOf(activity).nextStartedActivity
        // Robolectric does not start the next activity itself, so the test builds it from the
        // recorded intent.
        val vod = Robolectric.buildActivity(VodActivity::class.java, intent).setup().get()
        val list = vod.findViewById<ListView>(R.id.vod_list)
        waitFor("the videos") { list.adapter?.count == 2 }
        // Row 1 is video id 2, played with the same token as the live channels.
        list.performItemClick(null, 1, 1)
        assertTrue(vod.exoPlayer!!.currentMediaItem!!.localConfiguration!!.uri.toString().contains("/vod/2.m3u8?t=" + player.token))
    }

    @Test
    fun backClosesTheDrawerAndTwiceExits() {
        start()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Turns System.exit into a SecurityException so the JVM keeps running; checkPermission
        // allows everything else.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit")
            override fun checkPermission(perm: Permission) {}
        })
        try {
            key(KeyEvent.KEYCODE_ENTER)
            frames()
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            // BACK first closes the open drawer and leaves the activity running.
            key(KeyEvent.KEYCODE_BACK)
            frames()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            assertFalse(activity.isFinishing)
            key(KeyEvent.KEYCODE_BACK)
            // With the drawer closed, the first BACK only warns.
            assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
            // The second BACK reaches System.exit, which the security manager turns into the
            // exception.
            assertThrows(SecurityException::class.java) { key(KeyEvent.KEYCODE_BACK) }
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(activity.isFinishing)
    }
}
