package com.galmenia.cloudacademyapp.activities.fragments

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.qa.application.R

/** The settings list that SettingsActivity hosts: the device's storage and the app's share of it. */
class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)
    }
}
