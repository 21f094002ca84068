package br.cdn.tv.br.stbnative.channel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import java.io.IOException
import java.net.URL

/**
 * The channel list and the position of the channel being watched; zapping wraps at both ends.
 */
class Channels(val name: String, private val context: Context) {
    val channels: MutableList<ChannelDTO> = ArrayList()
    private var current = 0
    private val cacheMapLogo: MutableMap<Int, Bitmap?> = HashMap()

    val currentChannel: ChannelDTO
        get() = channels[current]

    val lastChannel: Int
        get() = channels.size - 1

    fun setCurrentChannel(position: Int) {
        current = position
    }

    fun addChannel(channel: ChannelDTO) {
        channels.add(channel)
    }

    fun getChannel(position: Int): ChannelDTO {
        return channels[position]
    }

    fun nextChannel() {
        current = if (current >= lastChannel) 0 else current + 1
    }

    fun previousChannel() {
        current = if (current <= 0) lastChannel else current - 1
    }

    /** Fetches each channel's logo once; a logo that can't be had stays null. */
    fun cacheLogoChannels() {
        val baseUrl = Config(context)[PropertiesEnum.BASE_URL]
        for (channel in channels) {
            cacheMapLogo[channel.id] = try {
                URL(baseUrl + channel.logo + "_200_400").openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }
        }
    }

    fun getCacheMapLogo(): Map<Int, Bitmap?> {
        return cacheMapLogo
    }
}
