/*
 * Backs the stripe content screen by looking up stripes that the library screen put in StripeStore
 * and by sending entity removals through NetworkService. It keeps the last removal subscription
 * and disposes it when the view model is cleared.
 */
package com.galmenia.cloudacademyapp.library

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.galmenia.cloudacademyapp.models.StripeElement
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import io.reactivex.disposables.Disposable
import timber.log.Timber

class LibraryViewModel(
    app: Application
) : AndroidViewModel(app) {
    /**
     * Holds only the latest removal; a new call replaces the reference without disposing the
     * earlier one.
     */
    private var disposable: Disposable? = null

    override fun onCleared() {
        disposable?.dispose()
    }

    fun getStripe(stripeId: String): StripeElement? {
        // An unknown id yields null through the nullable cast.
        return StripeStore.getInstance().get(stripeId) as StripeElement?
    }

    fun removeEntity(toBeRemoved: Entity, stripeId: String) {
        // Success is ignored, and failures are only logged.
        disposable = NetworkService.getInstance().removeEntityFromStripe(toBeRemoved, stripeId)
            .subscribe({ }, { Timber.e(it) })
    }
}
