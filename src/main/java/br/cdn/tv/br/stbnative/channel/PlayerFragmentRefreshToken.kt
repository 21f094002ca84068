/*
 * Waits for the given delay, then exchanges the stored refresh token for a new access token. On
 * success it updates the fragment's token, economy flag and expiry, and passes a renewal delay on
 * to refreshToken; on any other status it only logs the message.
 */
package br.cdn.tv.br.stbnative.channel

import android.util.Log

import br.cdn.tv.br.stbnative.auth.AuthService
import br.cdn.tv.br.stbnative.utils.Status

import kotlinx.coroutines.delay

internal suspend fun PlayerFragment.refreshTokenAfter(waitTime: Long){
    delay(waitTime);
    val authService = AuthService(requireContext());
    // rtoken must already be set, or the !! throws before any request is made.
    val authResource = authService.refreshToken(this.rtoken!!);
    when(authResource.status){
        Status.SUCCESS -> {
            val authData = authResource.data;

            val duration = authData?.lifetime?.times(1000);
            this.token = authData?.token;
            this.economicMode = authData?.economic!!;
            // For example, a lifetime of 600 becomes 600000 and is added to now().time; the next
            // line then gives a renewal delay of 60000.
            this.expire = now().time + duration!!;
            // Renova o token após um décimo do tempo de vida restante
            this.tokenRenewTime = (this.expire - now().time) / 10;
            this.refreshToken(tokenRenewTime);
            Log.i("PlayerFragment", "USER AGENT 1.2.19")
        }
        else -> {
            Log.i("PlayerFragment", "Não conseguiu renovar o token " + authResource.message);
        }
    }
}
