package br.cdn.tv.br.stbnative.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

interface VodApi {
    @GET("vod")
    suspend fun videos(@Query("t") token: String): List<Video>
}

/** An on-demand video: its title and the path of its HLS stream under BASE_URL. */
data class Video(val title: String, val hls: String)
