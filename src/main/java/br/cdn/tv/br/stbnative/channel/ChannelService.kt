package br.cdn.tv.br.stbnative.channel

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChannelService(context: Context) {
    private val baseUrl = Config(context)[PropertiesEnum.BASE_URL]

    /** The channels of the account that holds the token. Blocks: call it off the main thread. */
    fun all(token: String): Resource<List<ChannelData>> {
        return try {
            val connection = URL("$baseUrl/channels?t=$token").openConnection() as HttpURLConnection
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return Resource.error("Erro na requisição: " + connection.responseCode, null)
            }
            val listType = object : TypeToken<List<ChannelData>>() {}.type
            Resource.success(connection.inputStream.reader().use { Gson().fromJson<List<ChannelData>>(it, listType) })
        } catch (e: IOException) {
            Resource.error("Ocorreu um erro inesperado!", null)
        }
    }

    /**
     * Hands the fragment's player the channel's HLS stream with the token, then runs the parental
     * check and the expiry watch. When the server can't be reached, the reconnect dialog opens.
     */
    suspend fun playChannelStream(fragment: PlayerFragment, channel: ChannelDTO, loadPoster: Boolean) {
        val url = fragment.managerUrl + channel.hls + "?t=" + fragment.token
        val reachable = try {
            (URL(url).openConnection() as HttpURLConnection).run {
                responseCode
                disconnect()
            }
            true
        } catch (e: IOException) {
            false
        }
        withContext(Dispatchers.Main) {
            if (!reachable) {
                fragment.isNetWorkOut = true
                fragment.retryReconnection()
                return@withContext
            }
            fragment.hasPoster(channel, loadPoster && channel.aonly)
            fragment.exoPlayer!!.run {
                setMediaItem(MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build())
                prepare()
                playWhenReady = true
            }
            fragment.checkRestrict()
            fragment.checkTokenExpire()
        }
    }
}
