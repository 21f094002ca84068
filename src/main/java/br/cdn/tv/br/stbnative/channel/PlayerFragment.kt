/*
 * Hosts full-screen live channel playback. The user data, the channel list and the saved channel
 * come from preferences and fragment arguments, and from them the fragment builds a Channels list,
 * an ExoPlayer and an overlay of views made in code; play() then hands stream start-up to
 * ChannelService on an IO coroutine. Remote keys arrive as EventBus events in onKeyUp and touches
 * in onTouchEvent, and both drive channel zapping, number entry, paging through the program guide,
 * the side menu and the navigation drawer. Guide data is fetched on demand by GetEpg and shown in
 * the overlay, which fades out on CountDownTimers. Token expiry, playback errors, parental rating
 * and inactivity each raise their own dialog. Several fields (token, expire, exoPlayer,
 * shouldStopRetry, overlayToShow) are internal, so other classes in the package can read or change
 * them.
 */
package br.cdn.tv.br.stbnative.channel

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.AdapterView.OnItemClickListener
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import androidx.preference.PreferenceManager
import br.cdn.tv.br.stbnative.BuildConfig
import br.cdn.tv.br.stbnative.MainActivity
import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.auth.LoginFragment
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.dialog.PositiveButtonCallBack
import br.cdn.tv.br.stbnative.channel.epg.Epg
import br.cdn.tv.br.stbnative.channel.epg.Program
import br.cdn.tv.br.stbnative.data.repositories.VodService
import br.cdn.tv.br.stbnative.presentation.VodActivity
import br.cdn.tv.br.stbnative.utils.Event
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum
import com.google.android.material.internal.ContextUtils
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONException

/**
 * Implements PositiveButtonCallBack so the logout confirmation can send its Yes answer to
 * onPositiveButtonClick. All playback, menu and timer state lives in the fields below and is
 * rebuilt in onCreate and onCreateView.
 */
class PlayerFragment : Fragment(), PositiveButtonCallBack {
    /**
     * True means the next up/down zap plays at once through oneChannelChange, and false sends it
     * through the delayed multipleChannelChange. initParams, Enter and number confirmation set it
     * to true, and each up/down press recomputes it from the time since the previous press.
     */
    private var firstChannelChange = false
    private var parpass: String? = null
    internal var rtoken: String? = null
    private var parental: String? = null
    /**
     * Volatile, so a write made on one thread is seen by the others. While it is true,
     * onPlayerError does not open the reconnect dialog. stop() sets it, the reconnect timer clears
     * it, and dismissing that dialog sets it to whether Go back was chosen.
     */
    @Volatile
    internal var shouldStopRetry = false
    private var authRenewResponseDTO: AuthRenewResponseDTO? = null
    /**
     * Decoded from the "channelList" argument in onCreate. It feeds both channelsList
     * (initChannels) and the drawer entries built in showHideDropdown, so both keep the same
     * channel order.
     */
    private var channelDataList: List<ChannelData> = Collections.emptyList()
    internal var token: String? = null
    internal var managerUrl: String? = null
    /**
     * A tenth of the token's remaining lifetime in milliseconds, computed in initTokenRefresh and
     * passed to refreshToken.
     */
    internal var tokenRenewTime: Long = 0
    /**
     * Copied from the auth data. When the token is replaced, checkTokenExpire picks stillWatching
     * if this is true and restart if it is false.
     */
    internal var economicMode = false
    /**
     * Read and cleared only in the reconnect dialog's dismiss listener. When it is set, a
     * dismissal while connected still reopens the dialog once.
     */
    internal var isNetWorkOut = false
    private var version: String? = null
    private var versionApp: String? = null
    private var userAgent: String? = ""
    internal lateinit var exoView: PlayerView
    private var errorText: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * beginTime and endTime hold the times of the previous and latest up/down presses, and
     * diffTime holds the gap between them, which decides firstChannelChange.
     */
    private var beginTime: Long = 0
    private var endTime: Long = 0
    private var diffTime: Long = 0
    /**
     * Both are written by checkTokenExpire. changeTokenTime is the moment after which the woken
     * thread acts on token expiry.
     */
    private var changeTokenTime: Long = 0
    private var currentTokenExpire: Long = 0
    private var doubleBackToExitPressedOnce = false
    private var submenuTitle: CharSequence = ""
    private var restrictModeAlert: AlertDialog? = null
    private var stillWatchingAlert: AlertDialog? = null
    private var retryReconnectionAlert: AlertDialog? = null
    internal var exoPlayer: ExoPlayer? = null
    private var channelsList: Channels? = null
    internal var expire: Long = 0
    private var currentQuality: String? = null
    /**
     * Holds the channel id read back from the "channel" preference, which storeCurrentChannel
     * writes as the decimal text of lastWatchedChannelId.
     */
    private var currentChannel = 0
    /**
     * Id of the channel most recently passed to play. It is persisted so setCurrentChannel can
     * read it on the next start.
     */
    private var lastWatchedChannelId = 0
    private var currentVolume = 0f
    private var showingChannelsNumberSwitch = false
    private var showingChannelsMenu = false
    /**
     * x1/y1 are the touch-down coordinates and x2/y2 the touch-up coordinates. onTouchEvent
     * compares them to tell swipes from taps.
     */
    private var x1 = 0f
    private var x2 = 0f
    private var y1 = 0f
    private var y2 = 0f
    /**
     * Digits typed so far in number-entry mode, built up in base 10 by updateChannelsNumberSwitch.
     * 0 means nothing has been typed yet.
     */
    private var channelToSwitch = 0
    /**
     * Starts at 16 and is overwritten from the auth data in initChannelsData. checkRestrict
     * compares it with the current channel's rating.
     */
    private var userRating = 16
    private var demoExpired = false
    private var isDemo = false
    private var channelNumberSwitchCountDown: CountDownTimer? = null
    private var overlayCountDown: CountDownTimer? = null
    /**
     * One-shot flag. When it is false, the next ready state skips the overlay and sets it back to
     * true, so one playback start can run without the banner.
     */
    internal var overlayToShow = true
    private var overlayView: LinearLayout? = null
    private var channelInfo: LinearLayout? = null
    private var programInfo: LinearLayout? = null
    private var programInfoFirst: LinearLayout? = null
    private var programInfoNext: LinearLayout? = null
    private var overlayChannelNumber: TextView? = null
    private var overlayChannelImg: ImageView? = null
    private var overlayResolutionInfo: TextView? = null
    private var overlayChannelName: TextView? = null
    private var overlayProgramStart: TextView? = null
    private var overlayProgramTitle: TextView? = null
    private var overlayProgramStop: TextView? = null
    private var overlayProgramStartNext: TextView? = null
    private var overlayProgramTitleNext: TextView? = null
    private var overlayProgramStopNext: TextView? = null
    private var channelNumberSwitch: TextView? = null
    /**
     * Side channels menu. It is created in initChannelsMenuView only once channelsList exists.
     * Many handlers dereference it with !!, so keys and Back must not reach them before
     * onCreateView has run.
     */
    internal var menu: Menu? = null
    private var showMenu: Boolean = false
    private var showSubMenu: Boolean = false
    private var overlayChangeCountDown: CountDownTimer? = null
    /**
     * Channel most recently given to play. Enter compares it with the current channel to tell
     * whether a delayed zap still has to be played.
     */
    private var channelAux: ChannelDTO? = null
    internal var showDialog: AlertDialog? = null
    internal var userDialog: AlertDialog? = null
    /**
     * True between onStart and onStop. checkTokenExpire's woken thread acts only while it holds.
     */
    private var shouldKeepRenew = true
    private val receiver = ChannelPlayerBroadcastReceiver()
    private var currentToast: Toast? = null
    /**
     * Set when focus in the open drawer has reached the last channel entry. The next key press
     * then rebuilds the drawer (see onKeyUp).
     */
    private var atLast: Boolean = false
    internal var navView: NavigationView? = null
    private var programNow: String = ""
    /**
     * Category ids and names loaded once in onCreateView. showHideDropdown uses them to turn the
     * category ids on channels into drawer titles.
     */
    private var allCategories: List<Categories> = emptyList()
    internal var username: String? = ""
    private  var noLogout : Boolean = false
    /**
     * Count of fixed entries at the top of the drawer menu. It is the offset between drawer
     * positions and channel positions, and category entries use it plus 9999 as their item id.
     */
    private val menu_items_num = 2


    private var isAquario = false
    /**
     * Reads the AQUARIO property. If the config or the property is missing, the value is false,
     * and any text other than "true" also gives false. It must run before initExoplayer, because
     * getDecoder reads the flag.
     */
    private fun setUpAquario() {
        val config = activity?.baseContext?.let { Config(it) }
        isAquario = config?.get(PropertiesEnum.AQUARIO)?.toBoolean() ?: false
    }

    /**
     * Chooses whether the renderers factory prefers extension decoders (flag set) or does not use
     * them at all (flag clear).
     */
    private fun getDecoder(): Int {
        return if (isAquario) {
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        } else {
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        }
    }

    /**
     * Builds the player around NextRenderersFactory. Decoder fallback is on, so a failing decoder
     * can give way to another, and the extension mode comes from getDecoder. Passing true with the
     * audio attributes lets the player manage audio focus itself, and setHandleAudioBecomingNoisy
     * pauses playback when audio output becomes noisy, such as headphones being unplugged. exoView
     * must already be bound, so this runs after findViewById in onCreateView.
     */
    private fun initExoplayer() {
        val trackSelector = DefaultTrackSelector(requireContext())
        val decoder = getDecoder()

        val rendererFactory = NextRenderersFactory(requireContext())
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(decoder)

        val audioAttributes = AudioAttributes
            .Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        bandwidthMeter = DefaultBandwidthMeter.Builder(requireContext()).build()


        exoPlayer = ExoPlayer.Builder(requireContext(), rendererFactory)
            .setTrackSelector(trackSelector)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // The player view fills its parent, and every built-in control is turned off, because all
        // interaction goes through onKeyUp and onTouchEvent.
        exoView.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        exoView.player = exoPlayer
        exoView.hideController()
        exoView.useController = false
        exoView.controllerAutoShow = false
        currentVolume = exoPlayer?.volume!!
        // The listener drives the buffering spinner, the overlay on ready and the reconnect dialog
        // on error.
        exoPlayer!!.addListener(playerEventListener)
    }

    /**
     * Creates the large channel-number label. initOverlayChannelImg later sets its gravity to
     * RIGHT, which replaces the START set here.
     */
    private fun initOverlayChannelNumber() {
        overlayChannelNumber = TextView(requireContext())
        overlayChannelNumber?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 25f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(25, 5, 25, 5)
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            gravity = Gravity.START
        }
    }

    private fun initOverlayResolutionInfo() {
        overlayResolutionInfo = TextView(requireContext())
        overlayResolutionInfo?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 15f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(25, 5, 25, 5)
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            gravity = Gravity.START
        }
    }

    /**
     * Gives the logo a fixed 150 x 100 pixel box. It also changes the number label's gravity, so
     * initOverlayChannelNumber must have run first or the !! throws; initChannelInfo keeps that
     * order.
     */
    private fun initOverlayChannelImg() {
        overlayChannelImg = ImageView(requireContext())
        overlayChannelImg?.run {
            setLayoutParams(RelativeLayout.LayoutParams(150, 100))
        }
        overlayChannelNumber!!.gravity = Gravity.RIGHT
    }

    /**
     * Single line with an end ellipsis, so a long channel name stays on one row next to the
     * number.
     */
    private fun initOverlayChannelName() {
        overlayChannelName = TextView(requireContext())
        overlayChannelName?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 25f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(25, 5, 0, 5)
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    private fun initOverlayProgramStartNext() {
        overlayProgramStartNext = TextView(requireContext())
        overlayProgramStartNext?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 15f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(0, 0, 0, 5)
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            gravity = Gravity.LEFT
        }
    }

    /**
     * The next-program title is one ellipsized line, like the current title, so both program rows
     * keep the same height.
     */
    private fun initOverlayProgramTitleNext() {
        overlayProgramTitleNext = TextView(requireContext())
        overlayProgramTitleNext?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 15f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(25, 5, 25, 5)
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    private fun initOverlayProgramStopNext() {
        overlayProgramStopNext = TextView(requireContext())
        overlayProgramStopNext?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 15f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(0, 0, 0, 5)
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            gravity = Gravity.CENTER
        }
    }

    private fun initOverlayProgramStart() {
        overlayProgramStart = TextView(requireContext())
        overlayProgramStart?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 15f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(0, 0, 0, 5)
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            gravity = Gravity.LEFT
        }
    }

    private fun initOverlayProgramTitle() {
        overlayProgramTitle = TextView(requireContext())
        overlayProgramTitle?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 15f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(25, 5, 25, 5)
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    private fun initOverlayProgramStop() {
        overlayProgramStop = TextView(requireContext())
        overlayProgramStop?.run {
            setTextColor(Color.parseColor(WHITE))
            textSize = 15f
            typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
            setPadding(0, 0, 0, 5)
            layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            gravity = Gravity.CENTER
        }
    }

    /**
     * Builds the bottom banner and adds it to the given container. initChannelInfo and
     * initProgramInfo must run first, because their LinearLayouts are added here. The banner
     * starts GONE, and showOverlay makes it visible.
     */
    private fun initOverlayView(layout: ViewGroup) {
        initChannelInfo()
        initProgramInfo()

        val targetLayoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

        val layoutParams = RelativeLayout.LayoutParams(
            MATCH_PARENT,
            WRAP_CONTENT
        )
        layoutParams.setMargins(0, 0, 0, 0)
        targetLayoutParams.setMargins(0, 0, 0, 0)

        val arrowUpChannel = TextView(requireContext())
        arrowUpChannel.setTextColor(Color.parseColor(SECONDARY_COLOR))
        arrowUpChannel.textSize = 25f
        arrowUpChannel.typeface =
            Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        arrowUpChannel.text = "▲"
        val arrowUpContainer = LinearLayout(requireContext())
        arrowUpContainer.addView(arrowUpChannel)

        val arrowDownChannel = TextView(requireContext())
        arrowDownChannel.setTextColor(Color.parseColor(SECONDARY_COLOR))
        arrowDownChannel.textSize = 25f
        arrowDownChannel.typeface =
            Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        arrowDownChannel.text = "▲"
        val arrowDownLayout = LinearLayout(requireContext())
        arrowDownLayout.addView(arrowDownChannel)
        arrowDownLayout.rotation = 180f

        // The outer layout fills the screen with bottom gravity, so the inner band with the
        // translucent background sits along the bottom edge.
        overlayView = LinearLayout(requireContext())
        overlayView?.run {
            val linearLayout = LinearLayout(requireContext()).apply {
                addView(channelInfo)
                addView(programInfo)
                setLayoutParams(layoutParams)
                setPadding(0, 15, 0, 55)
                setVerticalGravity(Gravity.CENTER)
                setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))
            }
            addView(linearLayout)
            visibility = View.GONE
            setLayoutParams(targetLayoutParams)
            setHorizontalGravity(Gravity.LEFT)
            setVerticalGravity(Gravity.BOTTOM)
            orientation = LinearLayout.HORIZONTAL
        }
        layout.addView(overlayView)
    }

    /**
     * Lays out the channel half of the banner: a spacer, the logo, then a column holding "number -
     * name" above the resolution line. The overlay text views are created first, because they are
     * added below.
     */
    private fun initChannelInfo() {
        initOverlayChannelName()
        initOverlayChannelNumber()
        initOverlayChannelImg()
        initOverlayResolutionInfo()
        val rNumberDash = TextView(requireContext())
        rNumberDash.setTextColor(Color.parseColor(SECONDARY_COLOR))
        rNumberDash.textSize = 25f
        rNumberDash.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        rNumberDash.text = " - "
        val lineSeparator = TextView(requireContext())
        lineSeparator.setTextColor(Color.parseColor(SECONDARY_COLOR))
        lineSeparator.layoutParams = RelativeLayout.LayoutParams(50, 50)
        channelInfo = LinearLayout(requireContext())
        val channelNumberName = LinearLayout(requireContext())
        channelNumberName.run {
            addView(overlayChannelNumber)
            addView(rNumberDash)
            addView(overlayChannelName)
            orientation = LinearLayout.HORIZONTAL
        }
        val resolutionInfo = LinearLayout(requireContext())
        resolutionInfo.run {
            addView(overlayResolutionInfo)
            orientation = LinearLayout.HORIZONTAL
        }

        val titleInfo = LinearLayout(requireContext())
        titleInfo.run {
            addView(channelNumberName)
            addView(resolutionInfo)
            orientation = LinearLayout.VERTICAL
        }

        channelInfo?.run {
            addView(lineSeparator)
            addView(overlayChannelImg)
            addView(titleInfo)
            orientation = LinearLayout.HORIZONTAL
            setPadding(25, 0, 0, 25)
        }
    }

    /**
     * Lays out the program half as a vertical stack: the NOW/NEXT label, the current program row
     * (start - stop, then title), a small spacer, a fixed NEXT label and the following program
     * row.
     */
    private fun initProgramInfo() {
        initOverlayProgramStart()
        initOverlayProgramTitle()
        initOverlayProgramStop()
        initOverlayProgramStartNext()
        initOverlayProgramTitleNext()
        initOverlayProgramStopNext()
        val rNow = TextView(requireContext())
        rNow.setTextColor(Color.parseColor(SECONDARY_COLOR))
        rNow.textSize = 25f
        rNow.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        rNow.text = "▶"
        val rDashFirst = TextView(requireContext())
        rDashFirst.setTextColor(Color.parseColor(WHITE))
        rDashFirst.textSize = 15f
        rDashFirst.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        rDashFirst.text = " - "
        val rDashNext = TextView(requireContext())
        rDashNext.setTextColor(Color.parseColor(WHITE))
        rDashNext.textSize = 15f
        rDashNext.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        rDashNext.text = " - "
        val rNowLabel = TextView(requireContext())
        // The id 1 is how nextProgram and previousProgram find this label again through
        // findViewById(1). Changing it or reusing 1 elsewhere in programInfo breaks their !!
        // lookups.
        rNowLabel.id = 1
        rNowLabel.setTextColor(Color.parseColor(WHITE))
        rNowLabel.textSize = 8f
        rNowLabel.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        // programNow starts as the uppercase "now" string from onCreate. Paging through programs
        // switches it between that and "next".
        rNowLabel.text = programNow
        val rNext = TextView(requireContext())
        rNext.setTextColor(Color.parseColor(WHITE))
        rNext.textSize = 8f
        rNext.typeface = Typeface.createFromAsset(requireActivity().assets, "open_sans.ttf")
        rNext.text = getString(R.string.next).uppercase()
        val lineSeparator = TextView(requireContext())
        lineSeparator.setTextColor(Color.parseColor(SECONDARY_COLOR))
        lineSeparator.layoutParams = RelativeLayout.LayoutParams(10, 10)
        programInfo = LinearLayout(requireContext())
        programInfoFirst = LinearLayout(requireContext())
        programInfoFirst!!.run {
            addView(overlayProgramStart)
            addView(rDashFirst)
            addView(overlayProgramStop)
            addView(overlayProgramTitle)
        }
        programInfoNext = LinearLayout(requireContext())
        programInfoNext!!.run {
            addView(overlayProgramStartNext)
            addView(rDashNext)
            addView(overlayProgramStopNext)
            addView(overlayProgramTitleNext)
        }

        programInfo?.run {
            addView(rNowLabel)
            addView(programInfoFirst)
            addView(lineSeparator)
            addView(rNext)
            addView(programInfoNext)
            setPadding(50, 0, 0, 0)
            orientation = LinearLayout.VERTICAL
        }
    }

    /**
     * Needs channelsList, so it runs after initParams in onCreateView.
     */
    private fun initChannelsMenuView() {
        menu = Menu(channelsList, requireContext())
    }

    private var bandwidthMeter: DefaultBandwidthMeter? = null

    /**
     * Restores the signed-in session. The "userData" preference is JSON for AuthRenewResponseDTO,
     * and "rtoken" and "userName" are read as plain strings. The channel list comes from the
     * "channelList" argument.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navView?.menu?.findItem(R.id.streaming)?.isVisible = false
        val arguments = arguments
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val userData = sharedPreferences.getString("userData", "")
        rtoken = sharedPreferences.getString("rtoken", "")
        username = sharedPreferences.getString("userName", "")
        programNow = getString(R.string.now).uppercase()
        val gson = Gson()
        authRenewResponseDTO = gson.fromJson(userData, AuthRenewResponseDTO::class.java)
        if (arguments != null) {
            // An anonymous TypeToken subclass keeps the List<ChannelData> element type, so Gson
            // builds ChannelData objects instead of generic maps.
            val channelListType = object : TypeToken<List<ChannelData>>() {}.type
            channelDataList = gson.fromJson(arguments.getString("channelList"), channelListType)
        }
        // Back first closes the drawer. Only when the drawer is not open afterwards does it fall
        // through to the double-press exit in onBackPressed. It reads menu!!, which exists only
        // after onCreateView.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            (ContextUtils.getActivity(context) as MainActivity).closeNavigationDrawer(
                menu!!.menuView
            )
            if (!(ContextUtils.getActivity(context) as MainActivity).getNavigationStatus(menu!!.menuView)) {
                onBackPressed()
            }
        }.isEnabled = true
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_channel_player, container, false)
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        exoView = view.findViewById(R.id.player_view)
        exoView.setOnTouchListener { _, event -> onTouchEvent(event) }
        exoView.requestFocus()
        errorText = view.findViewById<TextView>(R.id.tvError)
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val overlay = view.findViewById<ViewGroup>(R.id.overlay_container)
        setUpAquario()
        initExoplayer()
        initOverlayView(overlay)
        initParams()
        initChannelsMenuView()

        // Runs synchronously here and returns once the request has finished or failed, with an
        // empty list on failure.
        allCategories = getCategories()


        overlay.addView(menu!!.menuView)
        shouldKeepRenew = true
        // Reloads the saved channel id before playback starts.
        setCurrentChannel()

        channelNumberSwitch = view.findViewById(R.id.channel_number_switch)

        // The rest of the setup runs only when at least one channel exists. The current channel's
        // now-guide is loaded and its cursor reset, so the first overlay shows the running
        // program.
        if (channelsList != null) {
            if (channelsList!!.channels.size > 0) {
                channelsList!!.currentChannel.run {
                    addEpg(getEpgChannel(this, false))
                    epg!!.currentProgram = 0
                }
                // Listens for local "CHANNEL_PLAYER" broadcasts. onDestroy unregisters the
                // receiver.
                val intentFilter = IntentFilter()
                intentFilter.addAction("CHANNEL_PLAYER")
                LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                    receiver, intentFilter
                )

                // Starts token renewal on an IO coroutine, using the delay computed in
                // initTokenRefresh.
                refreshToken(tokenRenewTime)

                try {
                    // play declares three checked exceptions, and each one is caught here so a
                    // failed start does not end onCreateView.
                    play(true)
                } catch (e: JSONException) {
                    Log.i(TAG, "")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                }

                // Menu dropdown
                val activity = (ContextUtils.getActivity(context) as MainActivity)
                navView = activity.getNavigationView()
                // showMenu starts false, so this toggle makes showHideDropdown below fill the
                // drawer with categories and channels.
                this.showMenu = !this.showMenu

                val config = this.activity?.baseContext?.let { Config(it) }
                noLogout = config?.get(PropertiesEnum.NO_LOGOUT)?.toBoolean() ?: false


                if(noLogout){
                    navView?.menu?.findItem(R.id.user)?.isVisible = false
                }


                // Loads VOD data on an IO coroutine tied to this fragment's lifecycle.
                val vodService = VodService(requireContext())

                lifecycleScope.launch(
                    Dispatchers.IO
                ) {
                    vodService.loadVodData(this@PlayerFragment)
                }

                showHideDropdown(navView!!)

                // Drawer clicks: the streaming entry opens VodActivity, the user entry opens the
                // account dialog, and every other id is matched against channel ids or the shared
                // category id.
                navView!!.setNavigationItemSelectedListener {
                    when (it.itemId) {
                        R.id.streaming -> {
                            (ContextUtils.getActivity(context) as MainActivity).openCloseNavigationDrawer(
                                menu!!.menuView
                            )
                            startActivity(Intent(requireContext(), VodActivity::class.java))
                            true
                        }

                        R.id.user -> {

                            // Account dialog: a greeting title and a one-row list whose only entry
                            // is Logout.
                            val builder = AlertDialog.Builder(context, R.style.dialog)

                            builder.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+ getString(R.string.hello) + ", " + username +"</font>"))

                            val customView: View =
                                inflater.inflate(R.layout.floating_menu, null, false)
                            val listView: ListView = customView.findViewById(R.id.list_view)
                            val versionApp:TextView = customView.findViewById(R.id.app_version)
                            versionApp.text = "version-1.2.19 BUILD: 94"

                            val title = arrayOf<String?>(" Logout")
                            val logoutDrawable: Drawable? =
                                getResources().getDrawable(R.drawable.ic_baseline_logout_24)

                            val image = arrayOf<Drawable?>(

                                logoutDrawable
                            )
                            listView.adapter = CustomAdapter(requireContext(), title, image)

                            // Clicking the Logout row opens a Yes/No confirmation. The loop over
                            // the one-item title array matches the clicked row by its text.
                            listView.onItemClickListener =
                                OnItemClickListener { adapterView, view, i, l ->
                                    for (item in title) {
                                        if (item == title[i]) {
                                            val builder = AlertDialog.Builder(
                                                context,
                                                R.style.Dialog_Theme
                                            )
                                            builder.setTitle(getString(R.string.logout))
                                            builder.setMessage(getString(R.string.really_logout))
                                            // Yes closes the side menu and drawer, hides the
                                            // account dialog and hands over to
                                            // onPositiveButtonClick. No does the same without
                                            // logging out.
                                            builder.setPositiveButton(getString(R.string.yes)) { dialog, which ->
                                                stopMenu()
                                                (ContextUtils.getActivity(context) as MainActivity).closeNavigationDrawer(
                                                    menu!!.menuView
                                                )
                                                userDialog!!.hide()
                                                onPositiveButtonClick()

                                            }
                                            builder.setNegativeButton(getString(R.string.no)) { dialog, which ->
                                                stopMenu()
                                                (ContextUtils.getActivity(context) as MainActivity).closeNavigationDrawer(
                                                    menu!!.menuView
                                                )
                                                userDialog!!.hide()
                                            }
                                            val dialog = builder.create()
                                            dialog.show()

                                        }
                                    }
                                }
                            builder.setView(customView)

                            // buttonLocation is a fresh IntArray, so buttonX is 0 and the dialog's
                            // x equals the drawer width, which places it just to the right of the
                            // drawer.
                            val buttonWidth = navView!!.width
                            val buttonLocation = IntArray(2)
                            val buttonX = buttonLocation[0]
                            val buttonY = buttonLocation[1]
                            userDialog = builder.create()
                            userDialog!!.window!!.run {
                                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                            }
                            userDialog!!.window!!.attributes.run {
                                x = buttonX + buttonWidth
                                gravity = Gravity.START
                            }

                            userDialog!!.show()
                            // Any key in the dialog restarts the side menu's idle timer. Returning
                            // false lets the dialog still handle the key.
                            userDialog!!.setOnKeyListener { _, _, _ ->
                                startMenu()
                                false
                            }

                            // The window is resized after show() so it is as wide as the drawer
                            // and as tall as the screen.
                            val layoutParams = WindowManager.LayoutParams()
                            layoutParams.copyFrom(userDialog!!.window!!.attributes)
                            layoutParams.width = buttonWidth
                            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
                            userDialog!!.window!!.attributes = layoutParams
                            // Set the background color of the dialog to graymenu
                            userDialog!!.window!!.setBackgroundDrawableResource(R.color.graymenu)
                            true
                        }

                        else -> {
                            // index starts at menu_items_num and counts channels, so the match
                            // position is index - menu_items_num. For example, the third channel
                            // is found at index 4 and selected as position 2.
                            var index = menu_items_num
                            for (channels in channelsList!!.channels) {
                                if (channels.id == it.itemId) {
                                    channelsList!!.setCurrentChannel(index - menu_items_num)
                                    val currentChannel = channelsList!!.currentChannel

                                    currentChannel.run {
                                        addEpg(getEpgChannel(currentChannel, false))
                                        epg!!.currentProgram = 0
                                    }

                                    val activity = (ContextUtils.getActivity(context) as MainActivity)
                                    activity.closeNavigationDrawer(navView!!)
                                    play(true)

                                } else if (it.itemId == index + 9999) {
                                    this.showSubMenu = this.submenuTitle != it.title!!
                                    this.submenuTitle = it.title!!
                                    showHideDropdown(navView!!)

                                }
                                index++
                            }
                            true
                        }
                    }
                }

            }
        }

        return view
    }


    /**
     * List adapter for the account and category dialogs that pairs a title and an icon by
     * position. Both arrays must have the same length, because getCount uses titleArray.
     */
    class CustomAdapter(
        private val mContext: Context,
        private val titleArray: Array<out String?>,
        private val imageArray: Array<out Drawable?>
    ) :
        BaseAdapter() {
        override fun getCount(): Int {
            return titleArray.size
        }

        /**
         * There is no item object. Click handlers resolve rows by position instead.
         */
        override fun getItem(arg0: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a new row on every call and applies the Inter font to the title.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val inflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val listViewItem: View = inflater.inflate(R.layout.row, parent, false)
            val imgIcon: ImageView = listViewItem.findViewById(R.id.imgIcon)
            val txtTitle: TextView = listViewItem.findViewById(R.id.txtTitle)
            val txtFont = ResourcesCompat.getFont(mContext, R.font.inter_regular)
            txtTitle.text = titleArray[position]
            imgIcon.setImageDrawable(imageArray[position])

            txtTitle.typeface = txtFont
            return listViewItem
        }

    }
    /**
     * Rebuilds the drawer menu from scratch. When showMenu is true, it adds one entry per named
     * category and then one per channel, and opens the category dialog for submenuTitle. When
     * showMenu is false, it hides the channel group. It always returns true.
     */
    private fun showHideDropdown(nav: NavigationView): Boolean {

        val config = Config(requireContext())
        val urlBase: String = config[PropertiesEnum.BASE_URL].toString()

        if (showMenu) {

            nav.menu.clear()
            nav.inflateMenu(R.menu.navigation_menu)
            nav.menu.setGroupVisible(R.id.SetupGroup, true)


            // Groups channels by category id. A channel listed under two categories appears in
            // both groups.
            val map: MutableMap<Double, List<ChannelData>> = mutableMapOf()
            channelDataList.forEach {

                // Copy of each channel with a null poster or logo replaced by an empty string.
                val ch = ChannelData(
                    it.aonly,
                    it.categories,
                    it.hls,
                    it.guide,
                    it.id,
                    it.poster ?: "",
                    it.name,
                    it.number,
                    it.logo ?: "",
                    it.rating
                )

                if (ch.categories.isNotEmpty()) {
                    ch.categories.forEach { k ->
                        if (map[k as Double] == null)
                            map[k] = listOf(ch)
                        else
                            map[k] = map[k]!! + ch
                    }
                }


            }
            var index = menu_items_num

            // Computed once, so every category entry gets the same item id. With menu_items_num at
            // 2, that id is 10001.
            val sm = (index + 9999)
            for (entry in map.entries) {

                System.out.print("${entry.key} : ${entry.value}")

                var title = ""
                // Looks up the category's display name. A category id absent from allCategories
                // keeps an empty title and gets no drawer entry.
                allCategories.forEach {
                    if (it.id == entry.key) {
                        title = it.name
                    }

                }

                if (
                    title.isNotEmpty()
                ) {

                    nav.menu.add(
                        R.id.SetupGroup,
                        sm,
                        index,
                        title
                    )

                    try {
                        // getItem(index) assumes the inflated menu holds exactly menu_items_num
                        // items before the categories, so the first category sits at position 2.
                        nav.menu.getItem(index).icon = ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_theater_comedy
                        )

                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // Right-arrow marker shown as the entry's action view and tinted white. Its
                    // screen position later places the submenu dialog.
                    val imageView = ImageView(activity)
                    imageView.maxHeight = 18
                    imageView.maxWidth = 18
                    imageView.setImageResource(R.drawable.abc_ic_arrow_drop_right_black_24dp)
                    context?.resources?.let { imageView.setColorFilter(it.getColor(R.color.white)) }

                    nav.menu.getItem(index).actionView = imageView

                    index ++

                    if ((this.submenuTitle == title) && title.isNotEmpty()) {

                        // Opens the channel list for the category whose title was last clicked.
                        val builder = AlertDialog.Builder(context)

                        val title: Array<String?> = arrayOfNulls<String>(entry.value.size)
                        val image: Array<Drawable?> = arrayOfNulls<Drawable>(entry.value.size)

                        val inflater =
                            requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                        val customView: View =
                            inflater.inflate(R.layout.floating_menu, null, false)
                        val listView: ListView = customView.findViewById(R.id.list_view)

                        // Each row reads "number - name", and its logo comes from the Channels
                        // logo cache by channel id.
                        entry.value.forEachIndexed { index, s ->
                            title[index] = "${s.number} - ${s.name}"
                            val bm = this.channelsList!!.getCacheMapLogo()[s.id]
                            image[index] = BitmapDrawable(resources, bm)

                        }

                        listView.adapter = CustomAdapter(requireContext(), title, image)

                        listView.onItemClickListener =
                            OnItemClickListener { adapterView, view, i, l ->
                                val number = title[i]!!.split(" -")[0]

                                this.channelsList!!.run {
                                    this.setCurrentChannel(this.channels.indexOfFirst {
                                        it.number.toString() ==
                                                number
                                    })
                                    val ch = this.currentChannel
                                    ch.run {
                                        addEpg(getEpgChannel(this, false))
                                        epg!!.currentProgram = 0
                                    }


                                    (ContextUtils.getActivity(this@PlayerFragment.context) as MainActivity).closeNavigationDrawer(
                                        nav
                                    )
                                    play(true)

                                }
                                showDialog!!.hide()
                            }
                        builder.setView(customView)

                        // The dialog is placed to the right of the drawer at the arrow's
                        // horizontal screen position, and it is as wide as the drawer.
                        val buttonWidth = nav.width
                        val buttonLocation = IntArray(2)
                        imageView.getLocationOnScreen(buttonLocation)
                        val buttonX = buttonLocation[0]
                        val buttonY = buttonLocation[1]
                        showDialog = builder.create()
                        showDialog!!.window!!.run {
                            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        }
                        showDialog!!.window!!.attributes.run {
                            x = buttonX + buttonWidth
                            gravity = Gravity.START
                        }
                        // The dialog is only shown when the category has rows.
                        if (title.isNotEmpty()) {
                            showDialog!!.show()
                        }
                        showDialog!!.setOnKeyListener { _, _, _ ->
                            startMenu()
                            false
                        }

                        val layoutParams = WindowManager.LayoutParams()
                        layoutParams.copyFrom(showDialog!!.window!!.attributes)
                        layoutParams.width = buttonWidth
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                        showDialog!!.window!!.attributes = layoutParams
                        // Set the background color of the dialog to graymenu
                        showDialog!!.window!!.setBackgroundDrawableResource(R.color.graymenu)
                    }

                }


            }


           // Channel entries come after the categories. Their item id is the channel id, which the
           // drawer listener matches, and their order is index + 1.
           channelDataList.forEach {

                nav.menu.add(R.id.SetupGroup, it.id, index + 1, it.number.toString() + " - " + it.name)
            }

        } else {
            // Collapsed state: the menu is reinflated and the channel group hidden.
            nav.menu.clear()
            nav.inflateMenu(R.menu.navigation_menu)
            nav.menu.setGroupVisible(R.id.SetupGroup, false)
        }

        // Reinflating brings the user entry back, so the NO_LOGOUT setting is applied again after
        // every rebuild.
        val config2 = activity?.baseContext?.let { Config(it) }
        noLogout = config2?.get(PropertiesEnum.NO_LOGOUT)?.toBoolean() ?: false


        if(noLogout){
            val menuItem = nav.menu.findItem(R.id.user)
            menuItem?.isVisible = false
        }

        return true

    }

    /**
     * Turns each ChannelData into a ChannelDTO in the same order. Below Android N no channels are
     * added, so the list stays empty and play sends the user to NoChannel. Channel logos are
     * cached afterwards.
     */
    private fun initChannels() {
        channelsList = Channels("Canais", requireContext())
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (channel in channelDataList) {
                channelsList!!.addChannel(ChannelDTO(
                    channel.id,
                    channel.number,
                    channel.name,
                    channel.hls,
                    channel.guide,
                    channel.poster,
                    channel.aonly,
                    channel.rating,
                    channel.logo
                ))
            }
        }
        channelsList!!.cacheLogoChannels()
    }

    /**
     * The order is required. initChannelsData sets token, expire and managerUrl before
     * initChannels and initTokenRefresh use them.
     */
    private fun initParams() {
        firstChannelChange = true
        initChannelsData()
        initChannels()
        initTokenRefresh()
        initChannelsTimer()
    }

    private fun initTokenRefresh() {
        // For example, an expire 600000 ms ahead of now gives a renew delay of 60000 ms. expire is
        // subtracted from now().time, so it is in epoch milliseconds.
        tokenRenewTime = (expire - now().time) / 10
    }

    /**
     * Both timestamps start at now, so the first up/down press measures its gap from this moment.
     */
    private fun initChannelsTimer() {
        beginTime = System.currentTimeMillis()
        endTime = System.currentTimeMillis()
        diffTime = endTime - beginTime
    }

    private fun initChannelsData() {
        // Copies session values out of the auth data. authRenewResponseDTO must be non-null, so
        // onCreate must have found "userData".
        token = authRenewResponseDTO!!.token
        expire = authRenewResponseDTO!!.expire
        economicMode = authRenewResponseDTO!!.economic == true
        parental = authRenewResponseDTO!!.parental
        parpass = authRenewResponseDTO!!.parpass
        userRating = authRenewResponseDTO!!.rating
        val config = Config(requireContext())
        managerUrl = config[PropertiesEnum.BASE_URL]
        isDemo = false
        version = BuildConfig.VERSION_NAME
        versionApp = BuildConfig.VERSION_CODE.toString()
        userAgent = "cdntv-stb"
        Log.i(TAG, "userAgent: $userAgent")
    }

    /**
     * Reads the "channel" preference only when it is present and parses it as an integer. The
     * value is written by storeCurrentChannel from an Int, so it is numeric.
     */
    private fun setCurrentChannel() {
        val sharedPreferences = requireActivity().getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE
        )
        sharedPreferences.run {
            getString("channel", null)?.apply {
                currentChannel = getString("channel", "")!!.toInt()
            }
        }
    }

    /**
     * Hides the action bar for full-screen playback and restarts the stream from the saved
     * channel. On a first show, play also runs from onCreateView and onStart.
     */
    override fun onResume() {
        super.onResume()
        (activity as AppCompatActivity?)!!.supportActionBar!!.hide()
        Log.d(TAG, "onResume()")
        setCurrentChannel()
        try {
            play(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Player callbacks arrive on the player's application thread, which here is the main thread
     * because the player was built there.
     */
    private val playerEventListener: Player.Listener = object : Player.Listener {
        @Deprecated("Deprecated in Java")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner is visible only while buffering.
            if (playbackState == Player.STATE_BUFFERING) {
                progressBar!!.visibility = View.VISIBLE
            } else {
                progressBar!!.visibility = View.GONE
            }
            // On a playing, ready stream the overlay shows once, unless overlayToShow asked to
            // skip it, and the screen stays on. A paused or not-ready stream with playWhenReady
            // set lets the screen turn off.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                exoPlayer!!.isLoading
                exoView.hideController()
                if (overlayToShow) {
                    showOverlay(channelsList!!.currentChannel)
                } else {
                    overlayToShow = true
                }
                exoView.keepScreenOn = true
            } else if (playWhenReady) {
                exoView.keepScreenOn = false
            } else {
                Log.i(TAG, "State Changed")
            }
        }

        // Any playback error opens the reconnect dialog unless retries have been stopped.
        override fun onPlayerError(error: PlaybackException) {
            try {
                if (!shouldStopRetry) {
                    retryReconnection()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        @Deprecated("Deprecated in Java")
        override fun onLoadingChanged(isLoading: Boolean) {}
    }

    /**
     * Uses the older activeNetworkInfo, which is null when no network is active.
     */
    private fun isConnected(): Boolean {
        val cm = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting
    }

    /**
     * Subscribed through EventBus, so it receives key events only between onStart and onStop. It
     * returns true for every key it handles.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Subscribe
    fun onKeyUp(event: Event): Boolean {
        val currentChannel = channelsList!!.currentChannel
        //when the navbar is open and user pressing arrows, we need to return and continue moving on the nav
        val activity = (ContextUtils.getActivity(context) as MainActivity)

        // While the drawer is visible, keys only refresh the side menu page and track focus, so
        // D-pad movement keeps navigating the drawer.
        if(activity.getNavigationView().visibility == View.VISIBLE){

            //the next lines help to store the focus on the Menu to see if the focus go out of the scope of the nav on the last channel

            updateMenuPage(false)
            val navigationView = activity.getNavigationView()
           // Focus was on the last channel entry on the previous key, so the drawer is collapsed
           // and rebuilt. The reopening is posted to the main looper, so it runs after the
           // collapse, and the category dialog is dismissed.
           if(atLast){
               atLast = false
               this.showMenu = !this.showMenu
               showHideDropdown(navView!!)
               Handler(Looper.getMainLooper()).post {
                   this.showMenu = !this.showMenu
                   showHideDropdown(navView!!)
                   if(showDialog != null)
                       showDialog!!.dismiss()
               }
           } else {

               // Compares the focused drawer view's id with the last channel's id, which is also
               // that channel's menu item id.
               val currentNavItemFocused = navigationView.findFocus()
               val lastMenuItemIndex = channelsList!!.channels.size - 1
               val lastMenuItem: ChannelDTO = channelsList!!.channels[lastMenuItemIndex]
               var id = lastMenuItem.id

               if(currentNavItemFocused != null) {
                   if (currentNavItemFocused.id == id)
                       atLast = true
               }

           }
            return true
        }
        // Number-entry mode: digits append, Enter or center confirms, Back cancels, and every
        // other key is swallowed.
        return if (showingChannelsNumberSwitch) {
            when (event.getKeyCode()) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    firstChannelChange = true
                    finishChannelsNumberSwitch()
                    true
                }

                KeyEvent.KEYCODE_BACK -> {
                    cancelChannelsNumberSwitch()
                    true
                }

                KeyEvent.KEYCODE_0 -> {
                    updateChannelsNumberSwitch(0)
                    true
                }

                KeyEvent.KEYCODE_1 -> {
                    updateChannelsNumberSwitch(1)
                    true
                }

                KeyEvent.KEYCODE_2 -> {
                    updateChannelsNumberSwitch(2)
                    true
                }

                KeyEvent.KEYCODE_3 -> {
                    updateChannelsNumberSwitch(3)
                    true
                }

                KeyEvent.KEYCODE_4 -> {
                    updateChannelsNumberSwitch(4)
                    true
                }

                KeyEvent.KEYCODE_5 -> {
                    updateChannelsNumberSwitch(5)
                    true
                }

                KeyEvent.KEYCODE_6 -> {
                    updateChannelsNumberSwitch(6)
                    true
                }

                KeyEvent.KEYCODE_7 -> {
                    updateChannelsNumberSwitch(7)
                    true
                }

                KeyEvent.KEYCODE_8 -> {
                    updateChannelsNumberSwitch(8)
                    true
                }

                KeyEvent.KEYCODE_9 -> {
                    updateChannelsNumberSwitch(9)
                    true
                }

                else -> true
            }
        } else {
            // Normal mode: Menu opens the side menu, a digit starts number entry, the arrows zap
            // or page the guide, and Enter toggles the drawer and overlay.
            when (event.getKeyCode()) {
                KeyEvent.KEYCODE_MENU -> {
                    startMenu()
                    return true
                }

                KeyEvent.KEYCODE_0 -> {
                    updateChannelsNumberSwitch(0)
                    return true
                }

                KeyEvent.KEYCODE_1 -> {
                    updateChannelsNumberSwitch(1)
                    return true
                }

                KeyEvent.KEYCODE_2 -> {
                    updateChannelsNumberSwitch(2)
                    return true
                }

                KeyEvent.KEYCODE_3 -> {
                    updateChannelsNumberSwitch(3)
                    return true
                }

                KeyEvent.KEYCODE_4 -> {
                    updateChannelsNumberSwitch(4)
                    return true
                }

                KeyEvent.KEYCODE_5 -> {
                    updateChannelsNumberSwitch(5)
                    return true
                }

                KeyEvent.KEYCODE_6 -> {
                    updateChannelsNumberSwitch(6)
                    return true
                }

                KeyEvent.KEYCODE_7 -> {
                    updateChannelsNumberSwitch(7)
                    return true
                }

                KeyEvent.KEYCODE_8 -> {
                    updateChannelsNumberSwitch(8)
                    return true
                }

                KeyEvent.KEYCODE_9 -> {
                    updateChannelsNumberSwitch(9)
                    return true
                }

                // Back only hides the banner here. Leaving the screen is handled by the back-press
                // callback set in onCreate.
                KeyEvent.KEYCODE_BACK -> {
                    if (overlayView!!.isShown) {
                        hideOverlay()
                    }
                }

                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    (ContextUtils.getActivity(context) as MainActivity).openCloseNavigationDrawer(
                        menu!!.menuView
                    )
                    showingChannelsMenu = true
                    firstChannelChange = true
                    // A delayed zap is pending. If the channel already playing is the current one,
                    // Enter opens the menu. Otherwise it cancels the delay and plays at once.
                    overlayChangeCountDown?.run {
                        try {
                            overlayChangeCountDown!!.cancel()
                            overlayChangeCountDown = null
                            if (channelAux != null) {
                                if (channelAux!!.id == channelsList!!.currentChannel.id) {
                                    startMenu()
                                    hideOverlay()
                                    return false
                                }
                            }
                            play(true)
                        } catch (e: JSONException) {
                            val channelUnavailableMessage =
                                getString(R.string.channel_unavailable)
                            toast(channelUnavailableMessage)
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        } catch (e: NoSuchAlgorithmException) {
                            e.printStackTrace()
                        }
                    } ?: run {
                        // No pending zap: if the side menu is hidden, it is opened and the guide
                        // cursor reset. If it is still hidden after that, the banner is shown
                        // instead.
                        if (!menu!!.menuView.isShown) {
                            startMenu()
                            hideOverlay()
                            if(currentChannel.epg != null)
                                currentChannel.epg!!.currentProgram = 0
                        }
                        if (!menu!!.menuView.isShown) {
                            showOverlay(currentChannel)
                        }
                    }
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    // For example, two up presses 400 ms apart give diffTime 400, so
                    // firstChannelChange is false and the zap is delayed. A press 1500 ms after
                    // the last one plays at once.
                    beginTime = endTime
                    endTime = System.currentTimeMillis()
                    diffTime = endTime - beginTime
                    firstChannelChange = diffTime >= 1000
                    nextChannel()
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    beginTime = endTime
                    endTime = System.currentTimeMillis()
                    diffTime = endTime - beginTime
                    firstChannelChange = diffTime >= 1000
                    previousChannel()
                }

                // Left and right page the program guide, not channels.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    previousProgram()
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    nextProgram()
                }
            }
            return true
        }
    }

    /**
     * Shows the side menu and arms a 25-second idle timer. Every layout change of the menu view
     * reposts the Runnable, so the menu hides 25 s after its last change. When it fires, the
     * Runnable removes itself and the listener.
     */
    private fun startMenu() {
        val showMenuCountDownTime: Long = 25000

        hideOverlay()
        showingChannelsMenu = true
        updateMenuPage(false)

        val mHandler = Handler()
        lateinit var listener: View.OnLayoutChangeListener
        // Hides the channels menu once it stays untouched for the countdown time
        val r = object : Runnable {
            override fun run() {
                stopMenu()
                mHandler.removeCallbacks(this)
                menu!!.menuView.removeOnLayoutChangeListener(listener)
            }
        }
        listener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            mHandler.removeCallbacks(r)
            mHandler.postDelayed(r, showMenuCountDownTime)
        }
        menu!!.menuView.addOnLayoutChangeListener(listener)
    }

    /**
     * Updates the menu page and then redraws the menu. resetCurrent is passed through to Menu
     * unchanged.
     */
    private fun updateMenuPage(resetCurrent: Boolean) {
        menu!!.updateMenuPage(resetCurrent)
        showChannelsMenu()
    }

    /**
     * Internal so other classes in the package can close the side menu, which also clears
     * showingChannelsMenu.
     */
    internal fun stopMenu() {
        showingChannelsMenu = false
        menu!!.hide()
    }

    private fun cleanLayout(layout: LinearLayout) {
        layout.removeAllViews()
    }

    /**
     * Empties the menu layout before Menu draws it again with the app version and the current
     * quality.
     */
    private fun showChannelsMenu() {
        val layout = menu!!.menuView
        cleanLayout(layout)
        menu!!.showChannelsMenu(version, currentQuality)
    }

    /**
     * Adds a digit and restarts the 5-second confirm timer. For example, 1 then 2 gives 12, and if
     * no key follows for 5 s, channel 12 is looked up. Any earlier toast and the banner are
     * hidden.
     */
    private fun updateChannelsNumberSwitch(buttonPressed: Int) {
        val channelCountDownTime: Long = 5000
        val countDownInterval: Long = 100

        showingChannelsNumberSwitch = true
        channelNumberSwitchCountDown?.run {
            channelNumberSwitchCountDown!!.cancel()

        }
        currentToast?.run {
            currentToast!!.cancel()
            currentToast = null
        }
        hideOverlay()

        // Appends only while the number is below 9999. At 1234 a fifth digit gives 12345, and
        // after that further digits are ignored.
        if (channelToSwitch < 9999) {
            channelToSwitch = (channelToSwitch * 10 + buttonPressed)
            channelNumberSwitch?.text = channelToSwitch.toString()
            channelNumberSwitch?.visibility = View.VISIBLE
        }
        channelNumberSwitchCountDown =
            object : CountDownTimer(channelCountDownTime, countDownInterval) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    finishChannelsNumberSwitch()
                }
            }
        channelNumberSwitchCountDown!!.start()
    }

    /**
     * Copies the typed number before cancelling entry, which resets channelToSwitch to 0. It then
     * scans positions 0 through lastChannel for a matching channel number. A match plays the
     * channel and returns. No match, or a play failure, ends with the unavailable toast.
     */
    private fun finishChannelsNumberSwitch() {
        val channelToSw = channelToSwitch
        cancelChannelsNumberSwitch()
        val lastChannelPosition = channelsList!!.lastChannel
        if (lastChannelPosition >= 0) {
            var pos = 0
            do {
                try {
                    // An exception while reading one position is logged, and the scan moves on to
                    // the next.
                    if (channelsList!!.getChannel(pos).number == channelToSw) {
                        channelsList!!.setCurrentChannel(pos)
                        try {
                            play(true)
                            channelNumberSwitchCountDown!!.cancel()
                            return
                        } catch (e: JSONException) {
                          val channelUnavailableMessage = getString(R.string.channel_unavailable)
                          toast(channelUnavailableMessage)
                          break
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                            break
                        } catch (e: NoSuchAlgorithmException) {
                            e.printStackTrace()
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                pos++
            } while (pos != lastChannelPosition + 1)
        }
        val channelUnavailableMessage = getString(R.string.channel_unavailable)
        toast(channelUnavailableMessage)
    }

    /**
     * Leaves number-entry mode and clears the on-screen digits. The confirm timer is not cancelled
     * here.
     */
    private fun cancelChannelsNumberSwitch() {
        showingChannelsNumberSwitch = false
        channelToSwitch = 0
        channelNumberSwitch?.text = ""
        channelNumberSwitch?.visibility = View.GONE
    }

    /**
     * Swipes need a move of more than 100 px. Horizontal movement is checked first: a left swipe
     * shows the next program and a right swipe the previous one. Up gives the next channel and
     * down the previous one. For example, a press at x=500 released at x=350 shows the next
     * program. A smaller move toggles the banner. After the demo has expired, every touch is
     * ignored.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun onTouchEvent(event: MotionEvent): Boolean {
        val currentChannel = channelsList!!.currentChannel
        if (!demoExpired) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x1 = event.x
                    y1 = event.y
                }

                MotionEvent.ACTION_UP -> {
                    x2 = event.x
                    y2 = event.y
                    if (x2 < x1 - 100) {
                        nextProgram()
                    } else if (x2 > x1 + 100) {
                        previousProgram()
                    } else if (y2 < y1 - 100) {
                        nextChannel()
                    } else if (y2 > y1 + 100) {
                        previousChannel()
                    } else {
                        if (overlayView!!.isShown()) {
                            hideOverlay()
                        } else {
                            if (currentChannel.epg != null)
                                currentChannel.epg!!.currentProgram = 0
                            showOverlay(currentChannel)
                        }
                    }
                }

                else -> return false
            }
            return true
        }
        return false
    }

    /**
     * Unregisters the local receiver, pauses the player and releases it. After release, exoPlayer
     * must not be used again.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        stop()
        exoPlayer?.release()
    }

    /**
     * The first Back shows a hint and arms a 2-second window. A second Back inside the window
     * finishes the activity and ends the process.
     */
    private fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            requireActivity().finish()
            exitProcess(-1)
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(requireContext(), getString(R.string.press_back_again), Toast.LENGTH_SHORT)
            .show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * Registers for key events, allows token renewal again and resumes playback.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        println("onStart was called")
        shouldKeepRenew = true
        try {
            play(true)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    /**
     * Stops token renewal handling and key delivery, then pauses the player.
     */
    override fun onStop() {
        super.onStop()
        shouldKeepRenew = false
        EventBus.getDefault().unregister(this)
        stop()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        stop()
    }

    /**
     * Pauses without releasing the player and stops error retries, so a later play can resume it.
     */
    private fun stop() {
        shouldStopRetry = true
        exoPlayer!!.playWhenReady = false
    }

    /**
     * Cancels any toast still showing, so repeated messages replace each other instead of
     * queueing.
     */
    private fun toast(message: String?) {
        if (currentToast != null) {
            currentToast!!.cancel()
            currentToast = null
        }
        currentToast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
        currentToast!!.show()
    }

    /**
     * Formats in the device's default time zone, while getDateFromString parses UTC. A stop of
     * 18:00:00 UTC therefore shows as 15:00 on a device at UTC-3.
     */
    private fun getFormattedTime(time: Date?): String {
        val sdf = SimpleDateFormat("HH:mm")
        return sdf.format(time)
    }

    /**
     * Returns null when parsing fails, for example on text that does not match the format.
     */
    private fun getDateFromString(date: String?): Date? {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        format.timeZone = TimeZone.getTimeZone("UTC")
        var formatted: Date? = null
        try {
            formatted = format.parse(date)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return formatted
    }

    internal fun now(): Date {
        return Calendar.getInstance().time
    }

    /**
     * Alpha is set back to 1, so a banner hidden halfway through its fade shows fully next time.
     */
    private fun hideOverlay() {
        overlayCountDown?.cancel()
        overlayView?.visibility = View.GONE
        overlayView?.alpha = 1f
    }

    /**
     * Fills the banner from the channel's cached guide and logo, then shows it for 11 s. The first
     * 10 s are opaque, and the last second fades alpha from 1 to 0.
     */
    private fun showOverlay(channel: ChannelDTO?) {

        if (currentToast != null) {
            currentToast!!.cancel()
            currentToast = null
        }

        loadEpg(channel)
        try {
            // The logo URL is managerUrl + logo + "_200_400". Any failure leaves the previous
            // bitmap in place.
            val url = managerUrl + channel!!.logo + "_200_400"
            val bitmap: Bitmap =
                BitmapFactory.decodeStream(URL(url).openConnection().getInputStream())
            overlayChannelImg!!.setImageBitmap(bitmap)
        } catch (e: Exception) {
            System.out.print(e)
        }
        overlayChannelName!!.text = channel!!.name
        overlayChannelNumber!!.text = channel.number.toString()
        overlayResolutionInfo!!.text = getString(R.string.resolution_720)

        overlayChannelImg!!.scaleType = ImageView.ScaleType.FIT_CENTER
        overlayView!!.visibility = View.VISIBLE
        if (overlayCountDown != null) {
            overlayCountDown!!.cancel()
            overlayView!!.alpha = 1f
        }
        // For example, with 500 ms left, alpha is 0.5. During the fade the guide cursor is reset,
        // so the next show starts from the running program.
        overlayCountDown = object : CountDownTimer(11000, 100) {
            override fun onTick(millisUntilFinished: Long) {
                if (millisUntilFinished < 1000) {
                    // Smooth fade-out of overlay layout
                    overlayView!!.alpha = millisUntilFinished / 1000f
                    // Reset to first guide program for the next overlay show-up
                    channel.epg?.currentProgram = 0
                }

            }

            override fun onFinish() {
                overlayView!!.visibility = View.GONE
                overlayView!!.alpha = 1f
            }
        }.start()
    }

    /**
     * Writes the last watched channel id as text under "channel" in the PREFS_NAME store.
     */
    private fun storeCurrentChannel() {
        val sharedPreferences =
            requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("channel", "" + lastWatchedChannelId)
        editor.apply()
    }

    /**
     * Starts the current channel. It records the channel as channelAux and lastWatchedChannelId,
     * saves it, and runs ChannelService.playChannelStream on an IO coroutine. loadPoster is passed
     * through to that service. With no channels, NoChannel replaces this fragment.
     */
    @Throws(JSONException::class, UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    private fun play(loadPoster: Boolean) {
        errorText!!.visibility = View.GONE
        exoView.visibility = View.VISIBLE
        if (overlayCountDown != null) {
            overlayCountDown!!.cancel()
            overlayView!!.alpha = 1f
        }
        if (channelsList!!.channels.size > 0) {
            if (channelsList != null) {
                val channelDTO = channelsList!!.currentChannel
                channelAux = channelDTO
                lastWatchedChannelId = channelsList!!.currentChannel.id

                storeCurrentChannel()

                val channelService = ChannelService(requireContext())

                lifecycleScope.launch(
                    Dispatchers.IO
                ) {
                    channelService.playChannelStream(this@PlayerFragment,channelDTO,loadPoster)
                }
                return
            }
        }
        // There are no channels, so send to noChannel fragment
        parentFragmentManager.beginTransaction().replace(R.id.nav_container, NoChannel()).commit()
    }


    /**
     * With loadPoster, the channel poster from managerUrl + poster is downloaded and set as the
     * player's default artwork. Without it, the background is set to transparent.
     */
    internal fun hasPoster(channelDTO: ChannelDTO?, loadPoster: Boolean) {
        if (loadPoster) {
            // media3 1.8.0's setUseArtwork(true) turns the artwork off: set the display mode itself
            exoView.artworkDisplayMode = PlayerView.ARTWORK_DISPLAY_MODE_FIT
            val bm = BitmapDrawable(
                resources,
                bitmapFromUrl(managerUrl + channelDTO?.poster)
            )
            exoView.defaultArtwork = bm
        } else {
            exoView.setBackgroundColor(0)
        }
    }

    /**
     * Sends the app's user-agent header and decodes the response body. The stream is closed by
     * use. BitmapFactory returns null when the body is not an image.
     */
    @Throws(MalformedURLException::class, IOException::class)
    fun bitmapFromUrl(url: String): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.setRequestProperty(
            "user-agent",
            "cdntv-stb/1.2.19"
        )
        connection.connect()
        return connection.inputStream.use { BitmapFactory.decodeStream(it) }
    }
    /**
     * Downloads one channel's guide. It is called through getEpgChannel on an executor thread.
     */
    inner class GetEpg (private val channel:ChannelDTO, private val fullData: Boolean):
        Callable<Epg> {
        @Throws(Exception::class)
        override fun call(): Epg {
            val now = System.currentTimeMillis() / 1000

            // For example, now = 1000 s gives "&start=1000&stop=44200", a 12-hour window in epoch
            // seconds. Without fullData, only "&now" is asked for.
            var suffix = "&start=$now&stop=" + (now + 3600 * 12)

            if(!fullData) {
                suffix = "&now"
            }
            val programsUrl = managerUrl + channel.guide + "?t=" + token + suffix
            val out = ArrayList<Program>()
            var conn: HttpURLConnection? = null
            try {
                val url = URL(programsUrl)
                conn = url.openConnection() as HttpURLConnection
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    val programsList = JSONArray(line)
                    for (i in 0 until programsList.length()) {
                        val entry = programsList.getJSONObject(i)
                        val programStart = entry.getString("start")
                        val programStop = entry.getString("stop")
                        val programTitle = entry.getString("title")
                        val stopDate = getDateFromString(programStop)
                        val startDate = getDateFromString(programStart)
                        // Programs that have already ended are dropped, so the first kept entry is
                        // the running or next one.
                        if (this@PlayerFragment.now().before(stopDate)) {
                            out.add(Program(startDate!!, stopDate!!, programTitle))

                        }
                    }
                }
                reader.close()

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                conn?.disconnect()
            }
            return Epg(channel.id,out,channel.id)
        }
    }

    /**
     * Ends a demo session. Playback stops, the error text replaces the player and the menu closes.
     * After this, demoExpired makes onTouchEvent ignore every touch.
     */
    private fun demoFinished() {
        demoExpired = true
        stop()
        errorText!!.text = getString(R.string.demo_period_expired)
        errorText!!.visibility = View.VISIBLE
        exoView.visibility = View.GONE
        showingChannelsMenu = false
        menu!!.hide()
    }

    /**
     * Delayed zap. The banner shows at once, and the stream starts only when this 1750 ms timer
     * finishes, so rapid presses cancel each other and only the last channel loads. The banner
     * fades in the final second.
     */
    private fun multipleChannelChange() {
        val channel = channelsList!!.currentChannel
        val channelNumberFadeTime: Long = 1750
        val countDownInterval: Long = 100
        showOverlay(channel)
        if (overlayChangeCountDown != null) {
            overlayChangeCountDown!!.cancel()
        }
        overlayChangeCountDown = object : CountDownTimer(channelNumberFadeTime, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                if (millisUntilFinished < 1000)
                    overlayView!!.alpha = millisUntilFinished / 1000f
            }
            override fun onFinish() {
                try {
                    val out = getEpgChannel(channel, false)
                    channel.addEpg(out)
                    channel.epg!!.currentProgram = 0
                    play(true)
                } catch (e: JSONException) {
                    println("Can't get channel data!")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Immediate zap. It refreshes the channel's now-guide, shows the banner, cancels any pending
     * delayed zap and plays.
     */
    @Throws(Exception::class)
    private fun oneChannelChange() {
        // Get correspondent channel info
        var currentChannel: ChannelDTO? = null
        try {
            val channel = channelsList!!.currentChannel
            channel.addEpg(getEpgChannel(channel, false))
            channel.epg!!.currentProgram = 0
            currentChannel = channel
            if (currentChannel == null) {
                throw Exception("Can't get channel data!")
            } else {
                showOverlay(currentChannel)
                if (overlayChangeCountDown != null) {
                    overlayChangeCountDown!!.cancel()
                }
                play(true)
            }
        } catch (e: JSONException) {
            println("Can't get channel data!")
        }
    }

    /**
     * Moves the Channels cursor, then plays at once or delayed depending on firstChannelChange.
     * Exceptions are logged, not rethrown.
     */
    private fun nextChannel() {
        channelsList!!.nextChannel()
        try {
            if (firstChannelChange) {
                oneChannelChange()
            } else {
                multipleChannelChange()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun previousChannel() {
        channelsList!!.previousChannel()
        try {
            if (firstChannelChange) {
                oneChannelChange()
            } else {
                multipleChannelChange()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The first step forward from the running program reloads the full 12-hour guide and resets
     * the cursor.
     */
    private fun nextProgram() {
        programNow = getString(R.string.next).uppercase()
        val ch = channelsList!!.currentChannel
        if (ch.epg!!.currentProgram == 0) {
            ch.addEpg(getEpgChannel(ch, true))
            ch.epg!!.currentProgram =  0
        }
        // Advances only while at least two programs lie beyond the cursor. For size 5, cursor 2
        // advances to 3, but cursor 3 stops, so the last program stays on the NEXT row.
        if (ch.epg!!.programsList.size - 1 > ch.epg!!.currentProgram + 1) {
            System.out.println("Canal selecionado " + ch.name)
            ch.epg!!.nextProgram()
            showOverlay(ch)
        }
        programInfo!!.findViewById<TextView>(1)!!.text = programNow
    }

    /**
     * The label switches back to NOW when stepping back from position 1 or 0. Epg.prevProgram
     * moves the cursor.
     */
    private fun previousProgram() {
        val ch = channelsList!!.currentChannel
        if (ch.epg!!.currentProgram <= 1) {
            programNow = getString(R.string.now).uppercase()
        }
        programInfo!!.findViewById<TextView>(1)!!.text = programNow
        ch.epg!!.prevProgram()
        showOverlay(ch)
    }

    /**
     * Shows the program at the cursor and the one after it. When there is no next program, the
     * NEXT row is left empty.
     */
    private fun fillEpg(epg: Epg?) {
        if (epg!!.programsList.size > epg.currentProgram) {
            val programNow = epg.programsList[epg.currentProgram]
            val programNext = epg.programsList.getOrNull(epg.currentProgram + 1)
            overlayProgramStart!!.text = getFormattedTime(programNow.start)
            overlayProgramTitle!!.text = programNow.title
            overlayProgramStop!!.text = getFormattedTime(programNow.stop)
            overlayProgramStartNext!!.text = programNext?.let { getFormattedTime(it.start) }
            overlayProgramTitleNext!!.text = programNext?.title
            overlayProgramStopNext!!.text = programNext?.let { getFormattedTime(it.stop) }
            programInfo!!.visibility = View.VISIBLE
        }
    }
    /**
     * Submits GetEpg to a new single-thread executor and waits on get(), so the caller blocks
     * until the download ends. It returns null if the task fails.
     */
    private fun getEpgChannel(ch: ChannelDTO?, fullInfo: Boolean): Epg?{
        val executor = Executors.newSingleThreadExecutor()
        val getEpg = GetEpg(ch!!, fullInfo)
        var channelEpg: Epg? = null
        try {
            channelEpg = executor.submit(getEpg).get()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        executor.shutdown()
        return channelEpg
    }

    /**
     * Hides the program half of the banner unless the channel has a guide with at least one
     * program.
     */
    private fun loadEpg(channel: ChannelDTO?) {
        programInfo!!.visibility = View.GONE
        val epg = channel!!.epg
        if (epg != null) {
            if (epg.programsList.isNotEmpty()) {
                fillEpg(epg)
            }
        }
    }

    /**
     * Relaunches the app's own launch activity with CLEAR_TOP.
     */
    fun restartApp() {
        val packageManager: PackageManager = requireContext().packageManager
        val intent: Intent? = packageManager.getLaunchIntentForPackage(requireContext().packageName)
        intent!!.run {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(this)
        }
    }

    /**
     * Plays again without reloading the poster. Internal errors are only logged.
     */
    fun restoreChannel() {
        try {
            play(false)

        }
        catch (e:Exception){
            Log.i(TAG, e.message!!)
        }

    }

    /**
     * Stops the player, hides the view, and lets restoreChannel start the stream again.
     */
    fun restart() {
        exoPlayer!!.stop()
        exoView.visibility = View.GONE
        restoreChannel()
    }

    /**
     * Pauses, hides the picture and asks whether the user is still watching. Continue restores the
     * channel. A dialog already showing blocks a second one.
     */
    fun stillWatching() {
        stop()
        exoView.visibility = View.INVISIBLE
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(requireContext())
        builder.setTitle("")
        builder.setMessage(getString(R.string.still_watching_channel))
        builder.setPositiveButton(getString(R.string.continue_watching)) { _: DialogInterface?, _: Int -> restoreChannel() }
        if (stillWatchingAlert != null) {
            if (stillWatchingAlert!!.isShowing) {
                return
            }
        }
        stillWatchingAlert = builder.create()
        stillWatchingAlert!!.show()
    }

    /**
     * Shows the reconnect dialog, at most one at a time. Reconnect replays the stream and Go back
     * stops retries. If neither is pressed, the timer reconnects by itself after 10 s.
     */
    fun retryReconnection() {
        stop()
        exoView.visibility = View.INVISIBLE
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(requireContext())
        builder.setTitle("")
        builder.setMessage(getString(R.string.channel_cannot_displayed))
        var goBack = false
        builder.setNeutralButton(getString(R.string.go_back)
        ) { dialog: DialogInterface, i: Int ->
            shouldStopRetry = true
            goBack = true
            dialog.dismiss()
        }
        builder.setPositiveButton(getString(R.string.reconnect)) { _: DialogInterface?, _: Int ->
            restoreChannel()
        }
        if (retryReconnectionAlert != null) {
            if (retryReconnectionAlert!!.isShowing) {
                return
            }
        }
        retryReconnectionAlert = builder.create()

        val tenSeconds: Long = 10 * 1000
        // Ticks every second for 10 s. If the dialog is still open when the timer ends, retries
        // are allowed again, the channel restored and the dialog closed.
        val countDownTimerNetworkOut = object : CountDownTimer(tenSeconds, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                retryReconnectionAlert?.setMessage(getString(R.string.channel_cannot_displayed))
            }

            override fun onFinish() {
                if (retryReconnectionAlert != null && retryReconnectionAlert!!.isShowing) {
                    shouldStopRetry = false
                    restoreChannel()
                    retryReconnectionAlert!!.dismiss()
                }
            }
        }


        // On any dismissal, the timer stops and retries stay off only after Go back. Without Go
        // back, a lost connection, or a set isNetWorkOut, opens the dialog again.
        retryReconnectionAlert?.setOnDismissListener {
            countDownTimerNetworkOut.cancel()
            shouldStopRetry = goBack
            if (goBack) return@setOnDismissListener
            if (!isConnected()) {
                Log.d(TAG, " ----- isConnected" + isConnected())
                retryReconnection()
            } else if (isNetWorkOut) {
                isNetWorkOut = false
                Log.d(TAG, " ----- isNetWorkOut" + isNetWorkOut)
                retryReconnection()
            }
        }

        // The countdown starts only once the dialog is actually on screen.
        retryReconnectionAlert?.setOnShowListener {
            Log.i(TAG, "onShow mostrou retry")
            countDownTimerNetworkOut.start()
        }
        retryReconnectionAlert!!.show()
    }

    /**
     * Stops playback and asks for the parental password, at most one dialog at a time.
     */
    private fun showRestrictAccess() {
        exoPlayer!!.stop()
        val input = EditText(requireContext())
        input.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.transformationMethod = PasswordTransformationMethod.getInstance()
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.channel_not_recommended_under_18))
        builder.setMessage(getString(R.string.enter_password_watching) + " \n ")
        builder.setView(input)
        builder.setPositiveButton(getString(R.string.continue_watching)) { _: DialogInterface?, _: Int -> }
        if (restrictModeAlert != null) {
            if (restrictModeAlert!!.isShowing) {
                return
            }
        }
        restrictModeAlert = builder.create()
        restrictModeAlert!!.show()
        if (restrictModeAlert != null) {
            // The positive button's listener is replaced after show(), so a wrong password keeps
            // the dialog open. The input is cleared and an invalid-password note added.
            val btn = restrictModeAlert!!.getButton(DialogInterface.BUTTON_POSITIVE)
            if (btn != null) {
                btn.setOnClickListener { view: View? ->
                    try {
                        // The AeSimpleSHA1.SHA1 result of the typed text is compared with parpass.
                        // On a match, parental becomes "hide", so checkRestrict lets restricted
                        // channels play, and the player is prepared and resumed.
                        if (AeSimpleSHA1.SHA1(input.text.toString()) == parpass) {
                            parental = "hide"
                            exoPlayer!!.prepare()
                            exoPlayer!!.playWhenReady = true
                            if (restrictModeAlert != null) {
                                restrictModeAlert!!.dismiss()
                            } //the user has now verified that he is over 18
                        } else {
                            input.setText("")
                            input.requestFocus()
                            if (restrictModeAlert != null) {

                                restrictModeAlert!!.setMessage(
                                    getString(R.string.enter_password_watching) + " \n " +
                                        getString(R.string.invalid_password)
                                )
                            }
                        }
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Holds the parental state. With "hide", moving to a channel rated below userRating sets it
     * back to "ask". With "ask", a channel rated at or above userRating prompts for the password.
     * For example, userRating 16 prompts on an 18-rated channel but not on a 12-rated one. The
     * current channel's rating must be non-null.
     */
    internal fun checkRestrict() {
        if (parental == "hide") {
            if (userRating > channelsList!!.currentChannel.rating!!.toInt()) {
                parental = "ask"
            }
        } else {
            if (userRating <= channelsList!!.currentChannel.rating!!.toInt()) {
                if (parental == "ask") {
                    showRestrictAccess()
                }
            }
        }
    }

    /**
     * Runs refreshTokenAfter on an IO coroutine bound to this fragment's lifecycle.
     */
    internal fun refreshToken(tokenRenewTime: Long) {

        lifecycleScope.launch(
            Dispatchers.IO
        ) {
           refreshTokenAfter(tokenRenewTime)
        }
    }

    /**
     * Sleeps on a plain thread for 80% of the token's remaining life, then acts if renewal is
     * still wanted. For example, 100 s left gives an 80 s sleep and a changeTokenTime 64 s ahead.
     * On waking, it runs on the UI thread: a demo ends, an unchanged token restarts the app, and a
     * new token leads to stillWatching in economic mode or a restart. A token already past expire
     * gives a negative sleep, which throws and is only logged.
     */
    internal fun checkTokenExpire() {
        object : Thread() {
            override fun run() {
                try {
                    val tokenRef = token
                    val expireTime = expire
                    val currentDate = now()
                    val expiredMilliseconds = expireTime - currentDate.time
                    val msToSleepRenewToken = (expiredMilliseconds * 0.8).toLong()
                    currentTokenExpire = expireTime
                    changeTokenTime = (currentDate.time + (msToSleepRenewToken * 0.8).toLong())
                    sleep(msToSleepRenewToken.toInt().toLong())
                    Log.v(TAG, "ESTA RODANDO A THREAD!")
                    val currentDateTime = now()
                    if (currentDateTime.time > changeTokenTime && shouldKeepRenew) {
                        requireActivity().runOnUiThread {
                            try {
                                if (isDemo) {
                                    Log.v(TAG, "Chegou aqui, é demo!")
                                    demoFinished()
                                } else if (tokenRef == token) {
                                    restartApp()
                                } else if (economicMode) {
                                    stillWatching()
                                } else {
                                    restart()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Erro na thread checkTokenExpire")
                    System.err.println(e)
                }
            }
        }.start()
    }

    /**
     * Yes in the logout confirmation runs AuthService.renewAuth with this fragment on an IO
     * coroutine.
     */
    override fun onPositiveButtonClick() {
        val authService = AuthService(requireContext())
        lifecycleScope.launch (Dispatchers.IO) { authService.renewAuth(this@PlayerFragment) }
    }

    /**
     * Switches to the main thread, clears every default preference, including the saved session,
     * replaces this fragment with LoginFragment and calls onDestroy directly.
     */
    internal suspend fun clearSession(){
        withContext(Dispatchers.Main) {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().clear().apply()
            parentFragmentManager.beginTransaction()
                .replace(R.id.nav_container, LoginFragment()).commit()
            this@PlayerFragment.onDestroy()
        }
    }
    
    /**
     * Fetches managerUrl + "/categories?t=" + token. Each response line is a JSON array of objects
     * with id (read as Double), name, favicon and rating. On a failure, the categories parsed so
     * far are returned, possibly none.
     */
    private fun getCategories(): List<Categories> {
        // fetch categories from api
        val categories: MutableList<Categories> = mutableListOf()
        try {
                val categoriesUrl = "$managerUrl/" + "categories?t=" + token
                val url = URL(categoriesUrl)
                val connection = url.openConnection() as HttpURLConnection
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    val categoryList = JSONArray(line)
                    for (i in 0 until categoryList.length()) {
                        val single = categoryList.getJSONObject(i)
                        val id = single.getDouble("id")
                        val name = single.getString("name")
                        val favicon = single.getString("favicon")
                        val rating = single.getInt("rating")
                        val newCategory = Categories(id, name, rating, favicon)
                        categories.add(newCategory)
                    }
                }

                reader.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        return categories
    }

    /**
     * Shared log tag, colors and preference file name. BACKGROUND_COLOR uses the eight-digit form
     * with an alpha byte, so the banner band is translucent.
     */
    companion object {
        const val TAG = "PlayerFragment"
        const val WHITE = "#ffffff"
        const val BACKGROUND_COLOR = "#B3202529"
        const val SECONDARY_COLOR = "#9fbfdf"
        const val PREFS_NAME = "Storage"
    }

}
