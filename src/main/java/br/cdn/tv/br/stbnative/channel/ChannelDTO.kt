package br.cdn.tv.br.stbnative.channel

import br.cdn.tv.br.stbnative.channel.epg.Epg

class ChannelDTO(
    val id: Int,
    val number: Int,
    val name: String,
    val hls: String,
    val guide: String,
    val poster: String?,
    val aonly: Boolean,
    val rating: Int?,
    val logo: String?
) {
    var epg: Epg? = null
        private set

    fun addEpg(epg: Epg?) {
        this.epg = epg
    }
}
