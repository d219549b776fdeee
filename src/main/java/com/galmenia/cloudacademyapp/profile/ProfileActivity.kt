/*
 * Profile screen that shows either a user's name and company or, when there is no user name, a
 * slug title in a standard toolbar. It then hosts the profile navigation graph in a fragment
 * container. The back button and the toolbar's up button both go through onBackPressed, so they
 * share the slide-out animation.
 */
package com.galmenia.cloudacademyapp.profile

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.util.ImageLoader
import com.galmenia.cloudacademyapp.util.ImageTransformation
import com.qa.application.R

class ProfileActivity : BaseActivity() {
    private var userName: String? = null
    private var companyName: String? = null
    private var profilePicture: String? = null
    private var slug: String? = null
    private var slugTitle: String? = null

    /**
     * Each getter calls findViewById on every access, so they only work after setContentView has
     * run in onCreate.
     */
    private val user_name get() = findViewById<TextView>(R.id.user_name)
    private val company_name get() = findViewById<TextView>(R.id.company_name)
    private val toolbar_custom_layout get() = findViewById<View>(R.id.toolbar_custom_layout)
    private val profile_toolbar get() = findViewById<Toolbar>(R.id.profile_toolbar)
    private val user_image get() = findViewById<ImageView>(R.id.user_image)

    override fun onBackPressed() {
        super.onBackPressed()
        // Must come after super.onBackPressed so the exit uses the right_in/right_out slide
        // instead of the default transition.
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)

        // Any key may be absent and give null.
        userName = intent.extras?.getString("user_name")
        companyName = intent.extras?.getString("company_name")
        profilePicture = intent.extras?.getString("profile_picture")
        slug = intent.extras?.getString("slug")
        slugTitle = intent.extras?.getString("slug_title")

        // A user name selects the custom header. Otherwise the company line and the custom toolbar
        // layout are hidden, and profile_toolbar becomes the action bar with up navigation.
        if (userName != null) {
            user_name.text = userName
            company_name.text = companyName
        } else {
            company_name.visibility = View.GONE
            toolbar_custom_layout.visibility = View.GONE
            setSupportActionBar(profile_toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setTitle(slugTitle)
            user_name.text = slugTitle
        }
        profilePicture?.let {
            ImageLoader
                    .with(this)
                    .load(it)
                    .transform(ImageTransformation(50, 5))
                    .into(user_image)
        }

        val userData: NewUserResponse? = PreferencesHelper.getUserData()
        // Without stored user data, the factory receives -1 as the user id.
        val userId = userData?.id ?: -1
        val factory = ProfileViewModelFactory(application, userId)
        // ViewModelProviders returns the same activity-scoped instance after a configuration
        // change, so the factory is used only when no instance exists yet.
        val profileViewModel = ViewModelProviders.of(this, factory).get(ProfileViewModel::class.java)
        // The unbraced if guards the whole transaction, so after recreation the restored fragment
        // is kept along with its navigation back stack.
        if (supportFragmentManager.findFragmentById(R.id.profileFragContainer) == null)
        supportFragmentManager
                .beginTransaction()
                // ProfileFragment navigates, so it starts the profile's navigation graph.
                .replace(R.id.profileFragContainer, slug?.let {
                    // A slug is passed as the start destination's "slug" argument; without one the
                    // graph starts with no arguments.
                    NavHostFragment.create(R.navigation.profile_graph, bundleOf("slug" to it))
                } ?: kotlin.run {
                    NavHostFragment.create(R.navigation.profile_graph)
                })
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Returns true for every item, so all menu selections count as handled.
        return true
    }
}
