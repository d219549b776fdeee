package contract

import android.app.Dialog
import android.content.Context
import com.google.android.gms.auth.api.credentials.Credential

/** The launcher screen as AuthHelper drives it. */
interface AuthView {
    fun getContext(): Context
    /** The signed-in user is ready (with the Smart Lock credential used, if any). */
    fun onCredentialRetrieved(credential: Credential?)
    /** This version is below the lowest the platform supports. */
    fun showUpdateDialog()
    fun onConnectionError(error: Throwable)
    /** The stored session is no longer valid. */
    fun onError(error: Throwable)
    /** No one is signed in. */
    fun navigateToStart()
    fun createNoConnectionDialog(): Dialog
}
