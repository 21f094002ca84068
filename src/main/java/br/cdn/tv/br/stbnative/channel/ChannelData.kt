package br.cdn.tv.br.stbnative.channel

/**
 * A channel as the server lists it. categories holds category ids, which Gson reads as Double.
 */
data class ChannelData(
    val aonly: Boolean,
    val categories: List<Any>,
    val hls: String,
    val guide: String,
    val id: Int,
    val poster: String?,
    val name: String,
    val number: Int,
    val logo: String?,
    val rating: Int?
)
