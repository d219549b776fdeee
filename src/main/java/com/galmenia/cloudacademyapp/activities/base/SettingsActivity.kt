/*
 * Shows SettingsFragment under a toolbar that serves as the action bar. onCreate places the
 * fragment and onResume installs the toolbar with an up arrow. Pressing that arrow runs back
 * navigation, closing the screen.
 */
package com.galmenia.cloudacademyapp.activities.base

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentTransaction
import com.galmenia.cloudacademyapp.activities.fragments.SettingsFragment
import com.qa.application.R

class SettingsActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.elevation = 8f
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // replace rather than add, so when the activity is recreated the restored fragment is
        // swapped for a fresh SettingsFragment instead of a second one being stacked on it.
        transaction.replace(R.id.fragment_container, SettingsFragment())
        transaction.commit()
    }

    override fun onResume() {
        super.onResume()
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return false
    }
}
