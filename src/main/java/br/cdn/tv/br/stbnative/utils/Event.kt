package br.cdn.tv.br.stbnative.utils

/**
 * A remote-control key, posted on the EventBus by MainActivity.onKeyUp.
 */
class Event(private val keyCode: Int) {
    fun getKeyCode(): Int {
        return keyCode
    }
}
