package br.cdn.tv.br.stbnative.data.remote

import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthApi {
    @FormUrlEncoded
    @POST("auth/login")
    suspend fun login(@Field("user") user: String, @Field("password") password: String): Response<AuthRenewResponseDTO>

    @FormUrlEncoded
    @POST("auth/renew")
    suspend fun renew(@Field("rtoken") rtoken: String): Response<AuthRenewResponseDTO>

    @FormUrlEncoded
    @POST("auth/logout")
    suspend fun logout(@Field("rtoken") rtoken: String): Response<Unit>
}
