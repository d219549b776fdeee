package com.galmenia.cloudacademyapp.profile

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.util.ImageLoader
import com.galmenia.cloudacademyapp.util.ImageTransformation
import com.qa.application.R
import kotlinx.android.synthetic.main.profile_activity.*
import org.jetbrains.anko.bundleOf

class ProfileActivity : BaseActivity() {
    private var userName: String? = null
    private var companyName: String? = null
    private var profilePicture: String? = null
    private var slug: String? = null
    private var slugTitle: String? = null

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super finishes the activity, so the right-side animation replaces the
        // default closing transition.
        overridePendingTransition(R.anim.right_in, R.anim.right_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_activity)

        // Throws if the activity starts with no extras at all, while any single key may still be
        // absent and give null.
        userName = intent.extras!!.getString("user_name")
        companyName = intent.extras!!.getString("company_name")
        profilePicture = intent.extras!!.getString("profile_picture")
        slug = intent.extras!!.getString("slug")
        slugTitle = intent.extras!!.getString("slug_title")

        // With no user name, slugTitle takes the name's place and the company line and custom
        // toolbar are hidden.
        if (userName != null) {
            user_name.text = userName
            company_name.text = companyName
        } else {
            company_name.visibility = View.GONE
            toolbar_custom_layout.visibility = View.GONE
            setSupportActionBar(profile_toolbar)
            supportActionBar?.w(true)
            supportActionBar?.y(true)
            supportActionBar?.E(slugTitle)
            user_name.text = slugTitle
        }
        profilePicture?.let {
            ImageLoader
                    .with(this)
                    .load(it)
                    .transform(ImageTransformation(50, 5))
                    .into(user_image)
        }

        val application = application
        val userData: NewUserResponse? = PreferencesHelper.getUserData()
        // With no stored user data, -1 is passed as the user id.
        val userId = userData?.id ?: -1
        val factory = ProfileViewModelFactory(application, userId)
        val profileViewModel = ViewModelProviders.of(this, factory).get(ProfileViewModel::class.java)
        if (supportFragmentManager.i0(R.id.profileFragContainer) == null)
        supportFragmentManager
                .n()
                .t(R.id.profileFragContainer, slug?.let {
                    // Creating the fragment reflectively requires ProfileFragment to keep a public
                    // no-arg constructor.
                    ProfileFragment::class.java.newInstance().apply {
                        // The fragment receives the slug under "slug" only when one was passed,
                        // and gets no arguments otherwise.
                        arguments = bundleOf("slug" to it)
                    }
                } ?: kotlin.run {
                    ProfileFragment()
                })
                .j()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Every menu item is reported as handled, so none is passed on further.
        return true
    }
}
