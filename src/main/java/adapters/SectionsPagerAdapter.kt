package adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.navigation.fragment.NavHostFragment
import app.downloads.ui2.DownloadsFragment
import com.galmenia.cloudacademyapp.dashboard.DashboardFragment
import com.qa.application.R
import navigation.LibrarySlug
import search.SearchFragment

/**
 * The main menu's pages, one per section, in the order of the menu's bottom navigation
 * (menu_main_section, or menu_main_section_anonymous for a signed-out user). The pages the menu
 * keeps alive are all resumed, so the Downloads page keeps its tab's badge current from the start.
 */
@Suppress("DEPRECATION")
class SectionsPagerAdapter(private val context: Context, isAnonymous: Boolean, fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_SET_USER_VISIBLE_HINT) {

    val sections: List<LibrarySlug> =
        if (isAnonymous) listOf(LibrarySlug.LIBRARY, LibrarySlug.SEARCH)
        else listOf(LibrarySlug.DASHBOARD, LibrarySlug.LIBRARY, LibrarySlug.SEARCH, LibrarySlug.DOWNLOADS, LibrarySlug.PROFILE)

    override fun getCount() = sections.size

    /** A section whose screen is not part of this build shows an empty page. */
    override fun getItem(position: Int): Fragment = when (sections[position]) {
        LibrarySlug.DASHBOARD -> DashboardFragment()
        LibrarySlug.LIBRARY -> NavHostFragment.create(R.navigation.library_graph)
        LibrarySlug.SEARCH -> SearchFragment()
        LibrarySlug.DOWNLOADS -> DownloadsFragment()
        LibrarySlug.PROFILE -> NavHostFragment.create(R.navigation.profile_graph)
        else -> Fragment()
    }

    override fun getPageTitle(position: Int): CharSequence = context.getString(sections[position].title)
}
