package com.galmenia.cloudacademyapp.dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.ConfigurationResponse
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * The dashboard's tabs: the configuration's dashboard tabs less those whose feature (the tab's
 * name in lower case) is turned off. Each load first refreshes the signed-in user (score, rank,
 * leaderboard), whom the dashboard shows with the tabs; the tabs come also when that fails or
 * answers nothing (offline with no stored user).
 */
class DashboardViewModel : ViewModel() {
    private val tabs = MutableLiveData<List<String>>()
    val filteredTabs: LiveData<List<String>>? = tabs
    private var disposable: Disposable? = null

    fun load(config: ConfigurationResponse) {
        val shown = config.dashboardTabs.filter { config.features?.get(it.lowercase()) != false }
        disposable?.dispose()
        disposable = NetworkService.instance.me().firstOrError().subscribe({ tabs.value = shown }, { Timber.e(it); tabs.value = shown })
    }

    override fun onCleared() {
        disposable?.dispose()
    }
}
