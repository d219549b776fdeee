package app.common.core.ui.adapters

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.navigation.fragment.NavHostFragment
import com.galmenia.cloudacademyapp.activities.fragments.PricingFragment
import com.qa.application.R

/**
 * The paywall's pages: first the pricing page, then the login flow at its email step. [restore] and
 * [paywallProtected] are the paywall's extras, handed to the pricing page.
 */
class PricingPagerAdapter(
    private val restore: Boolean,
    private val paywallProtected: Boolean,
    fm: FragmentManager
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = 2

    override fun getItem(position: Int): Fragment =
        if (position == 0) PricingFragment.newInstance(restore, paywallProtected) else NavHostFragment.create(R.navigation.login_graph, bundleOf("redirect" to "login"))

    override fun getPageTitle(position: Int): CharSequence = if (position == 0) "Pricing" else "Log in"
}
