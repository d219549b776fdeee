package com.galmenia.cloudacademyapp

/** The keys of the credentials map that AuthenticationModule exchanges with JavaScript. */
enum class AuthKeys {
    jwtToken, refreshToken, caUserSession;

    fun key(): String = name
}
