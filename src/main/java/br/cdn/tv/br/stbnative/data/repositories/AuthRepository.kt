package br.cdn.tv.br.stbnative.data.repositories

import br.cdn.tv.br.stbnative.data.remote.AuthApi

class AuthRepository(private val api: AuthApi) {
    suspend fun login(user: String, password: String) = api.login(user, password)

    suspend fun renew(rtoken: String) = api.renew(rtoken)

    suspend fun logout(rtoken: String) = api.logout(rtoken)
}
