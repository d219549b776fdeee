package t5

import android.content.Context
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.NewLoginResponse
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import r5.CredentialCallback

/**
 * Finishes a sign-in: once the login succeeds the signed-in user is loaded (NetworkService.me
 * keeps it), a credential typed in by the user is offered to Smart Lock, and the callback learns
 * the outcome on the main thread.
 */
class CredentialHelper(private val callback: CredentialCallback, private val context: Context) {

    /** [fromSmartLock]: the credential came from Smart Lock, so it is not saved again. */
    fun processLogin(login: Observable<NewLoginResponse>, credential: Credential?, fromSmartLock: Boolean) {
        login.flatMap { NetworkService.instance.me() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (credential != null && !fromSmartLock) save(credential) else callback.onCredentialRetrieved(credential)
            }, { callback.onRetrieveError(it) })
    }

    private fun save(credential: Credential) {
        Credentials.getClient(context).save(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) callback.onCredentialRetrieved(credential)
            else callback.onResolveError(task.exception ?: IllegalStateException("Smart Lock save failed"))
        }
    }
}
