/*
 * Hosts a full-screen activity with a navigation drawer whose content area is swapped between
 * LoginFragment, NetworkFragment and PlayerFragment. Every resume runs init, which refreshes a
 * stored refresh token in an IO coroutine. On success it saves the renewed user data, loads the
 * channel list and hands it to the player. With no token it either checks for a newer build or
 * falls back to login. Results from background coroutines reach the UI through
 * replaceFragmentNoBackStack or withContext(Dispatchers.Main), and key releases are forwarded to
 * other components as a local broadcast and an EventBus event.
 */
package br.cdn.tv.br.stbnative

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.WindowCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.ChannelService
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.databinding.ActivityMainBinding
import br.cdn.tv.br.stbnative.network.NetworkFragment
import br.cdn.tv.br.stbnative.update.UpdateService
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.Status
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * The drawer views are assigned in onCreate, so the drawer helpers below must only run after
     * it, or the lateinit access throws.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var actionBarDrawerToggle: ActionBarDrawerToggle
    private var showMenu = false
    /**
     * Shared by init and setupPermissions: init raises it to 1 before askForUpdate, and
     * setupPermissions raises it to 2. After that, later init calls with the update flag set skip
     * both the update check and the permission requests.
     */
    private var attempts = 0
    /**
     * Counts init retries after one specific error message; the check passes while it is 0, 1, 2
     * or 3, so at most four retries run.
     */
    private var countTry = 0
    private lateinit var binding: ActivityMainBinding

    companion object {
        private const val REQUEST_OVERLAY_PERMISSIONS = 101
        private const val TAG = "MainActivity"
    }

    /**
     * Stays null until channels load successfully, then holds the player with the channel JSON
     * already in its arguments.
     */
    var channelPlayerFragment: PlayerFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val config = Config(applicationContext)
        // Only the string true, in any case, turns auto start on; any other value reads as false.
        val autoStart = config.get(PropertiesEnum.SHOULD_AUTO_START).toBoolean()
        if (autoStart) {
            autoStart()
        }

        setContentView(R.layout.activity_main)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()

        // Lifts every thread-policy check, so disk or network work on the main thread triggers no
        // StrictMode penalty.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        binding = ActivityMainBinding.inflate(layoutInflater)
        // Replaces the layout set above with the binding's root, so the findViewById calls below
        // resolve against the inflated binding.
        setContentView(binding.root)

        WindowCompat.setDecorFitsSystemWindows(window, true)
        drawerLayout = findViewById(R.id.drawer_layout)
        actionBarDrawerToggle =
            ActionBarDrawerToggle(this, drawerLayout, R.string.nav_open, R.string.nav_close)
        drawerLayout.addDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()

        navigationView = findViewById(R.id.navigationView)
        // The menu is rebuilt from the resource with the setup group hidden; a null tint list
        // keeps the icons in their own colors.
        navigationView.menu.clear()
        navigationView.inflateMenu(R.menu.navigation_menu)
        navigationView.menu.setGroupVisible(R.id.SetupGroup, false)
        navigationView.setItemIconTintList(null)
        navigationView.setItemVerticalPadding(20)

    }

    fun getMenuStatus(): Boolean {
        return showMenu
    }

    fun getNavigationView(): NavigationView {
        return navigationView
    }

    private fun showHideDropdown(menu: Menu): Boolean {

        if (showMenu) {
            navigationView.menu.clear()
            navigationView.inflateMenu(R.menu.navigation_menu)
            navigationView.menu.setGroupVisible(R.id.SetupGroup, true)
        } else {
            menu.setGroupVisible(R.id.SetupGroup, false)
        }

        return true
    }

    /**
     * The View parameter is not read.
     */
    fun openCloseNavigationDrawer(view: View) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    fun closeNavigationDrawer(view: View) {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    fun getNavigationStatus(view: View): Boolean {
        return drawerLayout.isDrawerOpen(GravityCompat.START)
    }

    fun init() {

        // The refresh token stored under rtoken decides the path: a non-blank value refreshes the
        // session, otherwise the update check or login follows.
        val pref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val rtoken = pref.getString("rtoken", "")

        if (!rtoken.isNullOrBlank()) {

            lifecycleScope.launch(Dispatchers.IO) {
                val authService = AuthService(applicationContext)
                val response = authService.refreshTokenWithoutRemoveFields(rtoken)
                val editor = pref.edit()

                when (response.status) {
                    Status.SUCCESS -> {

                        // The renewed response is stored as JSON under userData before channels
                        // load; null data leaves the current fragment unchanged.
                        response.data?.let {
                            val gson = GsonBuilder().create()
                            editor.putString(
                                "userData",
                                gson.toJson(it, AuthRenewResponseDTO::class.java)
                            )

                            editor.apply()

                            val token = it.token
                            retrieveChannelsAndRedirect(token)
                        }

                    }
                    Status.ERROR -> {
                        // Only this exact message triggers a retry, and each retry re-enters init,
                        // rereads rtoken and launches a new coroutine. Starting from 0, a fifth
                        // such error in a row shows NetworkFragment.
                        if (response.message == "Ocorreu um erro inesperado!" && countTry <= 3) {
                            countTry += 1
                            init()
                        } else {
                            replaceFragmentNoBackStack(NetworkFragment())
                        }
                    }

                    // These states leave the current fragment in place.
                    Status.LOADING,
                    Status.EMPTY,
                    Status.UNAUTHORIZED -> {}
                }
            }
        } else {
            val config = Config(applicationContext)
            if (config.get(PropertiesEnum.SHOULD_UPDATE_XML).toBoolean()) {
                if (attempts < 1) {
                    attempts++
                    askForUpdate()
                }
            } else {
                replaceFragmentNoBackStack(LoginFragment())
            }
        }
    }

    private fun askForUpdate() {
        // Permission requests are asynchronous, so the fetch below starts without waiting for the
        // user's answer.
        setupPermissions()

        lifecycleScope.launch(Dispatchers.IO) {
            val service = UpdateService(applicationContext)
            val response = service.getXml()
            // The public Downloads directory is passed to installUpdate.
            val file: File =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

            when (response.status) {
                Status.SUCCESS -> {
                    response.data?.let {
                        if (it.version == null) {
                            replaceFragmentNoBackStack(LoginFragment())
                            return@launch
                        }

                        // The fetched version string is compared as an integer with this build's
                        // version code. With VERSION_CODE 12, a version of 12 or lower goes to
                        // login, while 13 goes on to installUpdate.
                        if (it.version!!.toInt() <= BuildConfig.VERSION_CODE) {
                            replaceFragmentNoBackStack(LoginFragment())
                            return@launch
                        }

                        // installUpdate runs on the main thread and receives this activity.
                        withContext(Dispatchers.Main) {
                            installUpdate(it, file, this@MainActivity)
                        }

                    }
                }
                Status.ERROR -> {
                    replaceFragmentNoBackStack(LoginFragment())
                    Log.i(TAG, response.message.toString())
                }
                Status.LOADING -> {}
                Status.EMPTY -> {}
                Status.UNAUTHORIZED -> {}
            }
        }
    }

    private fun autoStart() {
        // The overlay settings screen is considered only when the permission is missing.
        if (!Settings.canDrawOverlays(applicationContext)) {
            val myIntent = Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")
            val uri = Uri.fromParts("package", packageName, null)
            // Keeps major.minor of the release string: 8.1.0 becomes 8.1 and skips the screen,
            // while 8.0 is not above 8 and opens it. A release with no dot such as 10 or 11
            // doesn't match, stays whole and parses as 10.0 or 11.0, so it opens the screen.
            val sdk = Build.VERSION.RELEASE.replace("(\\d+[.]\\d+)(.*)".toRegex(), "$1")
                .toDouble()
            // Android releases between 8 and 10 skip the overlay permission screen
            if (!(sdk > 8 && sdk < 10)) {
                myIntent.data = uri
                startActivityForResult(myIntent, REQUEST_OVERLAY_PERMISSIONS)
            }
        }
    }

    private suspend fun retrieveChannelsAndRedirect(token: String?) {
        val service = ChannelService(applicationContext)
        // Runs on the IO coroutine started by init; a null token throws here.
        val response = service.all(token!!)

        when (response.status) {
            Status.SUCCESS -> {
                val gson = Gson()
                val bundle = Bundle()
                // The channel data reaches the player as JSON under the key channelList.
                bundle.putString("channelList", gson.toJson(response.data))
                val channelPlayerFragment = PlayerFragment()
                this.channelPlayerFragment = channelPlayerFragment
                channelPlayerFragment.arguments = bundle

                withContext(Dispatchers.Main) {
                    redirectToChannelPlayer(this@MainActivity)
                }
            }
            else -> {
                replaceFragmentNoBackStack(LoginFragment())
            }
        }
    }

    override fun onResume() {
        // Hidden before super.onResume; the non-null assertion throws if the theme provides no
        // action bar.
        supportActionBar!!.hide()
        super.onResume()
        // init runs on every resume, so returning to the activity refreshes the token and reloads
        // the channels again.
        init()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Each key release goes out twice: as a local broadcast with action CHANNEL_PLAYER and
        // extra KEY_CODE, and as an EventBus Event. Listeners of either kind see it, and the
        // return value still comes from the default handling.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("CHANNEL_PLAYER").apply { this.putExtra("KEY_CODE", keyCode) },
        )

        EventBus.getDefault().post(Event(keyCode))
        return super.onKeyUp(keyCode, event)
    }

    /**
     * The transaction is not added to the back stack, so Back does not return to the replaced
     * fragment.
     */
    fun replaceFragmentNoBackStack(fragment: Fragment) {
        // Callers answer from IO coroutines, which may end after the activity stopped
        runOnUiThread {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.nav_container, fragment)
                .commitAllowingStateLoss()
        }
    }

    private fun setupPermissions() {
        // The guard shares attempts with init, so after init's increment only one permission pass
        // can run.
        if (attempts < 2){
            attempts++
            var permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            // From API 23 the two install permissions are added to the storage ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                permissions = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.REQUEST_INSTALL_PACKAGES,
                    Manifest.permission.INSTALL_PACKAGES
                )
            }

            // Each missing permission gets its own requestPermissions call rather than one
            // combined request.
            permissions.forEach {
                val permission = ContextCompat.checkSelfPermission(this, it)

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    makeRequest(it)
                }
            }
        }
    }

    private fun makeRequest(permission: String) {
        // Uses request code 101, the same value as REQUEST_OVERLAY_PERMISSIONS.
        ActivityCompat.requestPermissions(this, arrayOf(permission), 101)
    }
}
