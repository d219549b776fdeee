package helpers

import com.galmenia.cloudacademyapp.networking.NetworkService
import logging.Logger
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 to a request sent with a token by refreshing the token once and sending the
 * request again with the new one. A request sent without a token (sign-in), one that already
 * failed after a refresh, or a refused refresh gives up: the 401 stays.
 */
class TokenAuthenticator : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        val sent = response.request.header("Authorization") ?: return null
        val token = refreshedToken(sent) ?: return null
        return response.request.newBuilder().header("Authorization", "Bearer $token").build()
    }

    companion object {
        private val lock = Any()

        /**
         * The token to retry with: the one another call has just refreshed, else a new one.
         */
        fun refreshedToken(sentAuthorization: String?): String? = synchronized(lock) {
            val current = NetworkService.instance.token
            if (!current.isNullOrEmpty() && "Bearer $current" != sentAuthorization) {
                current
            } else {
                try {
                    NetworkService.instance.refreshToken().blockingFirst().token
                } catch (e: Exception) {
                    Logger.log(e)
                    null
                }
            }
        }
    }
}
