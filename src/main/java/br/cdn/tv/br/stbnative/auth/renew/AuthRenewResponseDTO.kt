package br.cdn.tv.br.stbnative.auth.renew

/**
 * The session the server hands out at login and renewal; also stored as JSON in prefs "userData".
 * expire is in epoch milliseconds, lifetime in seconds.
 */
data class AuthRenewResponseDTO(
    val token: String?,
    val rtoken: String?,
    val expire: Long,
    val lifetime: Long?,
    val economic: Boolean?,
    val parental: String?,
    val parpass: String?,
    val rating: Int
)
