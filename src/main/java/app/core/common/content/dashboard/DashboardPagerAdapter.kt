/*
 * Supplies the dashboard tabs from the mutable titles list and picks each page's fragment by
 * comparing its tab title, not by its position.
 */
package app.core.common.content.dashboard

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.navigation.fragment.NavHostFragment
import app.downloads.ui2.DownloadsFragment
import com.qa.application.R

/** The dashboard's pages, one per tab title: "Downloads" shows the downloads, any other the user's activity stripes (dashboard_graph). */
class DashboardPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * While titles is null getCount returns 0, so the pager has no pages; after it is replaced,
     * PagerAdapter's notifyDataSetChanged is needed for the pager to pick up the new count.
     */
    var titles: List<String>? = null

    override fun getCount() = titles?.size ?: 0

    /**
     * The match ignores case, so "downloads" also gets DownloadsFragment; every other title gets a
     * new NavHostFragment on dashboard_graph with no start arguments.
     */
    override fun getItem(position: Int): Fragment =
        if (titles!![position].equals(DOWNLOADS, ignoreCase = true)) DownloadsFragment()
        else NavHostFragment.create(R.navigation.dashboard_graph)

    override fun getPageTitle(position: Int): CharSequence? = titles?.get(position)

    companion object {
        const val DOWNLOADS = "Downloads"
    }
}
