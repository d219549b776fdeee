package com.galmenia.cloudacademyapp.preferences.smartLock

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsClient
import logging.Logger

/**
 * Smart Lock for one screen: its credentials client, and the answers to the Smart Lock prompts
 * the screen started.
 */
class IdentityManager(activity: Activity) {
    val credentialsClient: CredentialsClient = Credentials.getClient(activity)

    fun handleResults(requestCode: Int, resultCode: Int, data: Intent?) {
        val credential: Credential? = data?.getParcelableExtra(Credential.EXTRA_KEY)
        Logger.debug("Smart Lock answer %d (result %d) for %s", requestCode, resultCode, credential?.id)
    }
}
