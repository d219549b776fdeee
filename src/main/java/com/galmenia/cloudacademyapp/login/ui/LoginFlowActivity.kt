/*
 * Opens the login flow: phones are held to portrait, the layout is set, and on a first launch a
 * NavHostFragment for the login graph is added to the container.
 */
package com.galmenia.cloudacademyapp.login.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.qa.application.R

class LoginFlowActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!isTablet()) this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.login_flow_activity)
        // A recreated activity gets its NavHostFragment back from the fragment manager.
        if (savedInstanceState != null) return

        // This bundle becomes the graph's start-destination arguments. Its "redirect" key is
        // always written, and it holds null when the intent lacks that extra.
        this.supportFragmentManager.beginTransaction().add(
            R.id.login_flow_container,
            NavHostFragment.create(
                R.navigation.login_graph,
                Bundle().apply { this.putString("redirect", this@LoginFlowActivity.intent.extras?.getString("redirect")) })
        ).commit()
    }
}
