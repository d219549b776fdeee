/*
 * Signs in a pro user, opens AuthMenuActivity, selects its search tab and keeps the
 * SearchFragment's root view in page, where view looks up ids. submit sets and submits a query,
 * idles the main looper and returns the results list. The tests cover suggestions while typing,
 * result categories and what a tap opens, quiz results and the most popular row, a search card's
 * binding, the type filter chips, and the empty view. The tall screen lets every result row be
 * laid out, so getChildAt can reach each one.
 */
package search

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import com.galmenia.cloudacademyapp.learningpath.LearningPathActivity
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.search.models.SearchItem
import com.galmenia.cloudacademyapp.video.VideoPlayerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.LearningApiRule
import testing.texts
import testing.waitUntil

/** The signed-in menu's search tab against the learning API replacement's catalogue, on a screen tall enough for every result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SearchTabTest {
    @get:Rule val api = LearningApiRule()
    private lateinit var menu: AuthMenuActivity
    private lateinit var page: View

    @Before
    fun openSearch() {
        // Clearing the cache and token before signing in keeps a previous test's session or
        // results from being served; me() loads the profile before the menu is built.
        NetworkService.instance.cancelAllCache(cancelToken = true)
        NetworkService.instance.login("pro@example.com", "pro-secret-1").blockingFirst()
        NetworkService.instance.me().blockingFirst()
        menu = Robolectric.buildActivity(AuthMenuActivity::class.java).setup().get()
        menu.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.main_search
        shadowOf(getMainLooper()).idle()
        // The search tab is page 2 of the menu's view pager.
        assertEquals(2, menu.getViewPager().currentItem)
        page = menu.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single().requireView()
    }

    private fun <T : View> view(id: Int): T = page.findViewById(id)

    private fun submit(query: String): RecyclerView {
        // The second argument true submits the query rather than only typing it.
        view<SearchView>(R.id.searchView).setQuery(query, true)
        shadowOf(getMainLooper()).idle()
        return view(R.id.resultsRecyclerView)
    }

    @Test
    fun aTypedQueryShowsSuggestionsItsSubmissionListsMatchingContentAndATapOpensIt() {
        assertEquals(View.VISIBLE, view<View>(R.id.headerMostPopular).visibility)
        // false only types, so the suggestions card opens without a search being submitted.
        view<SearchView>(R.id.searchView).setQuery("virtual", false)
        shadowOf(getMainLooper()).idle()
        assertEquals(View.VISIBLE, view<View>(R.id.suggestionsCard).visibility)
        assertEquals(listOf("Virtual Machines Explained", "What is a virtual machine", "Sizing a virtual machine"),
            view<RecyclerView>(R.id.suggestionRecyclerView).texts(R.id.suggestionText))

        val results = submit("virtual")
        assertEquals(View.GONE, view<View>(R.id.suggestionsCard).visibility)
        assertEquals(View.GONE, view<View>(R.id.resultsPlaceholder).visibility)
        // Results are grouped as one learning path, one course and two lectures, in that order.
        assertEquals(listOf("Learning path", "Course", "Lecture", "Lecture"), results.texts(R.id.entityCategory))

        // The first row, the learning path, opens LearningPathActivity with entity id "101".
        results.getChildAt(0).performClick()
        val opened = shadowOf(menu).nextStartedActivity
        assertEquals(LearningPathActivity::class.java.name, opened.component!!.className)
        assertEquals("101", opened.getStringExtra("entity_id"))
        // A lecture plays in its course's player.
        results.getChildAt(2).performClick()
        val player = shadowOf(menu).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, player.component!!.className)
        // The lecture's extras carry its course "201" as parent and the lecture "211" as child.
        assertEquals(listOf("201", "211"), listOf(player.getStringExtra("extra-parent-id"), player.getStringExtra("extra-child-id")))
    }

    @Test
    fun quizzesAreFoundAndAStartedQuizLeadsTheMostPopularRow() {
        val results = submit("quiz")
        assertEquals(listOf("Compute Quiz", "Identity Quiz"), results.texts(R.id.title))

        // Starting a quiz session and then rerunning openSearch builds a fresh menu and page, so
        // the most popular row is loaded again.
        NetworkService.instance.createSession("study", SessionCreationRequest(quizConfigId = 301)).blockingFirst()
        openSearch()
        // The scroll view's first child is the row that holds one card per popular item.
        val row = view<HorizontalScrollView>(R.id.horizontalScrollView).getChildAt(0) as ViewGroup
        val popular = (0 until row.childCount).map { row.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        // The row holds 10 items, with the started quiz moved to the front.
        assertEquals(10, popular.size)
        assertEquals("Compute Quiz", popular.first())
    }

    @Test
    fun aRecycledRowShowsTheLevelAndRatingOfAnItemThatHasThemAndACategoryWithoutADescription() {
        val card = menu.layoutInflater.inflate(R.layout.search_card, null)
        // One holder is rebound to the same card, so each bind must set or clear visibilities left
        // by the previous item.
        val holder = SearchItemViewHolder(card, menu)
        // A resource with no level leaves the level label gone.
        holder.bind(SearchItem(CompoundID("401", "resource"), "Storage Cheat Sheet", "PDF", "Cloud"))
        assertEquals(View.GONE, card.findViewById<View>(R.id.levelLabel).visibility)
        holder.bind(SearchItem(CompoundID("201", "course"), "Virtual Machines Explained", "VMs", "Cloud", "Beginner", rating = 4.25))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.levelLabel, R.id.labelPlaceholder).map { card.findViewById<View>(it).visibility })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.ratingBar, R.id.entityRating).map { card.findViewById<View>(it).visibility })
        // The rating is shown with one decimal, so 4.25 appears as 4.3.
        assertEquals("4.3", card.findViewById<TextView>(R.id.entityRating).text.toString())
        // With the third argument null, the description view shows the category "Cloud" instead.
        holder.bind(SearchItem(CompoundID("201", "course"), "Virtual Machines Explained", null, "Cloud"))
        assertEquals("Cloud", card.findViewById<TextView>(R.id.description).text.toString())
    }

    @Test
    fun aCheckedTypeFilterNarrowsTheResults() {
        val results = submit("virtual")
        // The filter button reveals the chip group of result types.
        view<View>(R.id.filterButton).performClick()
        val tags = view<ChipGroup>(R.id.filterTags)
        assertEquals(View.VISIBLE, tags.visibility)
        (0 until tags.childCount).map { tags.getChildAt(it) as Chip }.single { it.text == "Course" }.performClick()
        // The filter narrows the list asynchronously, so the test polls until only one item
        // remains.
        waitUntil { results.adapter!!.itemCount == 1 }
        assertEquals(listOf("Course"), results.texts(R.id.entityCategory))
    }

    @Test
    fun aQueryThatMatchesNothingShowsTheEmptyView() {
        // No catalogue entry matches "kubernetes", so the list is empty and the empty view is
        // shown.
        val results = submit("kubernetes")
        assertEquals(0, results.adapter!!.itemCount)
        assertEquals(View.VISIBLE, view<View>(R.id.emptyView).visibility)
    }
}
