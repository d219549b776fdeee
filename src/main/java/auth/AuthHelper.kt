package auth

import android.content.Intent
import com.galmenia.cloudacademyapp.networking.ConfigRepository
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.ConfigurationResponse
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import contract.AuthView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException

/**
 * Decides where the launcher goes. Signed out: the start screens. Signed in: the app version is
 * checked against the lowest one the platform supports, then the user is loaded (which renews
 * an expired token). A session the platform refuses is an error; a platform that cannot be
 * reached, with nothing cached to go on, is a connection error.
 */
class AuthHelper {
    private var view: AuthView? = null
    private val disposables = CompositeDisposable()

    fun attach(view: AuthView) {
        this.view = view
    }

    fun detach(view: AuthView) {
        if (this.view === view) this.view = null
        disposables.clear()
    }

    fun isLoggedIn(): Boolean = !PreferencesHelper.isUserAnonymous

    /** [intent]: the launch intent, or null when starting again after an error. */
    @Suppress("UNUSED_PARAMETER")
    fun authenticate(intent: Intent?) {
        if (!isLoggedIn()) {
            // Read now, so that the first dashboard after signing in has it at hand.
            ConfigRepository.currentConfig()
            view?.navigateToStart()
            return
        }
        disposables.add(
            NetworkService.instance.configuration()
                .flatMap { if (isOutdated(it)) Observable.just(false) else NetworkService.instance.me().map { true } }
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ supported ->
                    if (supported) view?.onCredentialRetrieved(null) else view?.showUpdateDialog()
                }, { e ->
                    if (e is HttpException) view?.onError(e) else view?.onConnectionError(e)
                })
        )
    }

    private fun isOutdated(configuration: ConfigurationResponse): Boolean {
        val context = view?.getContext() ?: return false
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        return version < (configuration.minimumVersion ?: 0)
    }
}
