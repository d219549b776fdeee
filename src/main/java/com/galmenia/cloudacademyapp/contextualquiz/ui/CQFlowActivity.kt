/*
 * Hosts the contextual quiz flow inside the login flow layout. Phones are locked to portrait. On
 * first creation, a navigation host for the quiz graph is added, with its start arguments copied
 * from the launching intent.
 */
package com.galmenia.cloudacademyapp.contextualquiz.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.qa.application.R

class CQFlowActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!isTablet()) {
            // The orientation is requested before super.onCreate, so the layout is first built in
            // portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_flow_activity)
        // A recreated activity gets its navigation host back from the saved state.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().run {
            add(
                R.id.login_flow_container,
                NavHostFragment.create(
                    R.navigation.cq_graph,
                    Bundle().apply {
                        // If the intent lacks these extras, the arguments hold null for cq_id and
                        // cq_name.
                        putString("cq_id", intent?.extras?.getString("cq_id"))
                        putString("cq_name", intent?.extras?.getString("cq_name"))
                    }
                )
            )
            commit()
        }
    }
}
