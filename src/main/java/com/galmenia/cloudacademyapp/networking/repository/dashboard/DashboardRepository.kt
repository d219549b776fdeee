package com.galmenia.cloudacademyapp.networking.repository.dashboard

import android.content.Context
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import io.reactivex.Observable

/**
 * What the dashboard and the widget show: the signed-in user and the user's activity stripes.
 */
object DashboardRepository {

    /** The user last read by NetworkService.me(), or null when signed out. */
    fun getUser(context: Context): NewUserResponse? = PreferencesHelper.getUserData()

    /** The activity stripes, cached under [key] ("dashboard-activity", "full-activity"). */
    fun getStripes(key: String, forceNetwork: Boolean): Observable<List<StripesItem>> =
        NetworkService.instance.activityStripes(key, forceNetwork).map { it.stripes ?: emptyList() }
}
