package br.cdn.tv.br.stbnative.data.repositories

import android.content.Context

import br.cdn.tv.br.stbnative.R
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.data.di.AppModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VodService(context: Context) {
    private val api = AppModule.provideVodApi(context)

    /** Shows the drawer's streaming item only when the server has videos for the fragment's token. */
    suspend fun loadVodData(fragment: PlayerFragment) {
        val videos = try {
            api.videos(fragment.token!!)
        } catch (e: Exception) {
            emptyList()
        }
        withContext(Dispatchers.Main) {
            fragment.navView?.menu?.findItem(R.id.streaming)?.isVisible = videos.isNotEmpty()
        }
    }
}
