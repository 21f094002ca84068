package br.cdn.tv.br.stbnative.auth

import android.content.Context

import androidx.preference.PreferenceManager

import br.cdn.tv.br.stbnative.auth.renew.AuthRenewResponseDTO
import br.cdn.tv.br.stbnative.channel.PlayerFragment
import br.cdn.tv.br.stbnative.data.di.AppModule
import br.cdn.tv.br.stbnative.utils.Resource
import br.cdn.tv.br.stbnative.utils.Status

import org.json.JSONObject

import retrofit2.Response

/**
 * Log in, renewal and logout at the server, through AppModule's AuthRepository.
 */
class AuthService(private val context: Context) {
    private val repository = AppModule.provideAuthRepository(AppModule.provideAuthApi(context))

    suspend fun login(user: String, password: String): Resource<AuthRenewResponseDTO> {
        return call { repository.login(user, password) }
    }

    suspend fun refreshTokenWithoutRemoveFields(rtoken: String): Resource<AuthRenewResponseDTO> {
        return call { repository.renew(rtoken) }
    }

    /**
     * Like refreshTokenWithoutRemoveFields, but a refused rtoken also removes the saved session.
     */
    suspend fun refreshToken(rtoken: String): Resource<AuthRenewResponseDTO> {
        val resource = refreshTokenWithoutRemoveFields(rtoken)
        if (resource.status == Status.UNAUTHORIZED) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("rtoken").remove("userData").remove("userName").apply()
        }
        return resource
    }

    /**
     * Ends the session at the server, then shows the login screen.
     */
    suspend fun renewAuth(fragment: PlayerFragment) {
        call { repository.logout(fragment.rtoken!!) }
        fragment.clearSession()
    }

    private suspend fun <T> call(request: suspend () -> Response<T>): Resource<T> {
        return try {
            val response = request()
            when {
                response.isSuccessful -> Resource.success(response.body())
                response.code() == 401 -> Resource(Status.UNAUTHORIZED, null, message(response))
                else -> Resource.error(message(response), null)
            }
        } catch (e: Exception) {
            Resource.error("Ocorreu um erro inesperado!", null)
        }
    }

    private fun message(response: Response<*>): String {
        val body = response.errorBody()?.string().orEmpty()
        return JSONObject(body.ifBlank { "{}" }).optString("message", response.message())
    }
}
