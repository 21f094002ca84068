package br.cdn.tv.br.stbnative.utils

enum class Status {
    SUCCESS,
    ERROR,
    LOADING,
    EMPTY,
    UNAUTHORIZED
}
