package com.galmenia.cloudacademyapp.profile

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Makes the ProfileViewModel of user [userId] for skill [slug] (the overall score by default). */
class ProfileViewModelFactory(
    private val app: Application,
    private val userId: Int,
    private val slug: String = ProfileViewModel.OVERALL
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ProfileViewModel(app, userId, slug) as T
}
