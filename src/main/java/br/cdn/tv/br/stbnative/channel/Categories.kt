package br.cdn.tv.br.stbnative.channel

data class Categories(val id: Double, val name: String, val rating: Int, val favicon: String)
