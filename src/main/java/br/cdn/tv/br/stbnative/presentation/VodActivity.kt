package br.cdn.tv.br.stbnative.presentation

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.data.remote.VodApi
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.google.gson.Gson

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The on-demand videos of the saved session: a list, and the chosen one plays beside it.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class VodActivity : Hilt_VodActivity() {

    @Inject
    lateinit var vodApi: VodApi

    internal var exoPlayer: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vod)
        val userData = PreferenceManager.getDefaultSharedPreferences(this).getString("userData", "")
        val token = Gson().fromJson(userData, AuthRenewResponseDTO::class.java)?.token.orEmpty()
        val baseUrl = Config(this)[PropertiesEnum.BASE_URL]
        val player = ExoPlayer.Builder(this).build()
        exoPlayer = player
        findViewById<PlayerView>(R.id.vod_player).player = player
        val listView = findViewById<ListView>(R.id.vod_list)
        val empty = findViewById<TextView>(R.id.vod_empty)

        lifecycleScope.launch(Dispatchers.IO) {
            val videos = try {
                vodApi.videos(token)
            } catch (e: Exception) {
                emptyList()
            }
            withContext(Dispatchers.Main) {
                empty.visibility = if (videos.isEmpty()) View.VISIBLE else View.GONE
                listView.adapter = ArrayAdapter(this@VodActivity, R.layout.vod_row, videos.map { it.title })
                listView.setOnItemClickListener { _, _, position, _ ->
                    val url = baseUrl + videos[position].hls + "?t=" + token
                    player.setMediaItem(MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build())
                    player.prepare()
                    player.playWhenReady = true
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        exoPlayer?.release()
    }
}
