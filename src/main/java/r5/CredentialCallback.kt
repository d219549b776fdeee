package r5

import com.google.android.gms.auth.api.credentials.Credential

/** The outcome of a sign-in handed to CredentialHelper. */
interface CredentialCallback {
    fun onCredentialRetrieved(credential: Credential?)
    fun onResolveError(e: Throwable)
    fun onRetrieveError(e: Throwable)
    fun onNoCredentials()
}
