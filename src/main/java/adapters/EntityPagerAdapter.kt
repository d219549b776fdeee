package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** The tabs of an entity's screen: each a title and the fragment that shows it. */
class EntityPagerAdapter(fm: FragmentManager, private val pages: List<Pair<String, () -> Fragment>>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = pages.size

    override fun getItem(position: Int) = pages[position].second()

    override fun getPageTitle(position: Int) = pages[position].first
}
