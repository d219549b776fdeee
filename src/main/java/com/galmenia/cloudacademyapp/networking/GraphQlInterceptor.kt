package com.galmenia.cloudacademyapp.networking

import helpers.TokenAuthenticator
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The GraphQL client's answer to an expired token (it has no authenticator): on 401 the token is
 * refreshed once and the query sent again.
 */
class GraphQlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code != 401) return response
        val token = TokenAuthenticator.refreshedToken(request.header("Authorization")) ?: return response
        response.close()
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
