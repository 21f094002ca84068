package br.cdn.tv.br.stbnative.utils.config

enum class PropertiesEnum {
    BASE_URL,
    SHOULD_AUTO_START,
    SHOULD_UPDATE_XML,
    AQUARIO,
    NO_LOGOUT
}
