package br.cdn.tv.br.stbnative.channel.dialog

interface PositiveButtonCallBack {
    fun onPositiveButtonClick()
}
