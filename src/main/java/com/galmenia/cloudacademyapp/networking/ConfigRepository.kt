package com.galmenia.cloudacademyapp.networking

import com.galmenia.cloudacademyapp.networking.response.ConfigurationResponse
import logging.Logger

/**
 * The app configuration the platform last gave (defaults until the first answer).
 */
object ConfigRepository {
    internal var current = ConfigurationResponse()

    /** The configuration at hand (the last one read); a fresh one is asked for, for the next caller. */
    fun currentConfig(): ConfigurationResponse {
        NetworkService.instance.configuration().subscribe({ current = it }, { Logger.log(it) })
        return current
    }
}
