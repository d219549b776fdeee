/*
 * Tests the profile tab and the skill pages, whose chart and skill stripes are fetched by
 * background workers. setUp starts the workers, signs in, loads the user and records one quiz
 * session, so every test sees the same score history. The rule is built with trampolineIo = false,
 * and page content is awaited with waitUntil instead of a single looper idle. profileTab finds the
 * profile graph's host; page, loaded and text read that host's current destination. The last tests
 * open ProfileActivity directly, with no stored user or with only a skill's slug, and check JSON
 * parsing of chart points and skill details.
 */
package com.galmenia.cloudacademyapp.profile

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import com.galmenia.cloudacademyapp.activities.fragments.SettingsFragment
import com.galmenia.cloudacademyapp.course.CourseActivity
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionUploadRequest
import com.galmenia.cloudacademyapp.networking.response.v4.ChartEntry
import com.galmenia.cloudacademyapp.networking.response.v4.UserSkills
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.util.JsonUtils
import com.qa.application.R
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.LearningApiRule
import testing.startWorkers
import testing.texts
import testing.waitUntil
import java.util.TimeZone

/** The profile tab and skill pages against the learning API replacement, through the skill workers. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val api = LearningApiRule(trampolineIo = false)
    private val service = NetworkService.instance

    @Before
    fun setUp() {
        // The workers are started before sign-in and before any page is built, since both the tab
        // and the skill pages get their data through them.
        startWorkers()
        service.cancelAllCache(cancelToken = true)
        service.login("pro@example.com", "pro-secret-1").blockingFirst()
        service.me().blockingFirst()
        // One session of the compute quiz with the first of its four questions right.
        val session = service.createSession("study", SessionCreationRequest(quizConfigId = 301)).blockingFirst()
        // Answer 11 for question 1: one of four right, which the tests below expect as a score of
        // 25.
        service.uploadSession(SessionUploadRequest(session.id, mapOf(1 to listOf(11)))).blockingFirst()
    }

    private fun profileTab(): NavHostFragment {
        val menu = Robolectric.buildActivity(AuthMenuActivity::class.java).setup().get()
        menu.findViewById<View>(R.id.main_profile).performClick()
        // single fails the test unless exactly one host carries the profile graph.
        return menu.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>()
            .single { it.navController.graph.id == R.id.profile_graph }
    }

    /**
     * The host's current destination; re-read after each navigation.
     */
    private fun NavHostFragment.page() = childFragmentManager.primaryNavigationFragment!!.requireView()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits for the page's chart and stripes, which the workers fetch. */
    private fun NavHostFragment.loaded(): View {
        // Blocks until both the chart view and the stripe list are shown, since the workers fill
        // them at some later point.
        waitUntil { page().findViewById<View>(R.id.graph_data_view).isShown && page().findViewById<View>(R.id.skills_stripe_list).isShown }
        return page()
    }

    @Test
    fun theProfileTabShowsTheUsersCountsAndOverallScoreWithAPointsDetailsAndOpensSettings() {
        val tab = profileTab()
        val page = tab.loaded()

        // Only the quiz count is 1, from the session recorded in setUp.
        assertEquals(listOf("0", "1", "0", "0"), listOf(R.id.compl_courses_value, R.id.compl_quizzes_value,
            R.id.passed_exams_value, R.id.learning_paths_value).map { page.text(it) })
        assertEquals("Overall", page.text(R.id.skill_name))
        assertEquals("25", page.text(R.id.skill_points))
        // The beginning, the session and today; today is selected first.
        val chart = page.findViewById<LineChart>(R.id.chart)
        // Three points: 0 at the beginning, then 25 at the session and 25 today.
        assertEquals(listOf(0f, 25f, 25f), chart.data!!.dataSets[0].entries.map { it.y })
        assertEquals("Today", page.text(R.id.entityName))

        // Highlights the session point, at x 1 and y 25 on data set 0, with listeners called so
        // the labels below follow the selection.
        chart.highlightValue(1f, 25f, 0, true)
        assertEquals("Compute Quiz", page.text(R.id.entityName))
        assertEquals("Quiz", page.text(R.id.skill_event_description_value))
        assertEquals("Score: 25", page.text(R.id.selected_entry_score))

        // The settings button navigates within the same host, so the check reads the host's new
        // primary fragment.
        page.findViewById<View>(R.id.settings_btn).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(tab.childFragmentManager.primaryNavigationFragment is SettingsFragment)
    }

    @Test
    fun aSkillStripeOpensItsItemsAndASkillItsOwnPage() {
        val tab = profileTab()
        val stripes = tab.loaded().findViewById<RecyclerView>(R.id.skills_stripe_list)
        assertEquals(listOf("Your skills"), stripes.texts(R.id.stripe_title))

        // The stripe's title lists its skills with their levels.
        stripes.getChildAt(0).findViewById<View>(R.id.stripe_title).performClick()
        shadowOf(getMainLooper()).idle()
        val list = tab.page().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Compute", "Storage", "Security"), list.texts())
        // The second text line of each row holds that skill's level.
        assertEquals(listOf("beginner", "beginner", "beginner"), list.texts(android.R.id.text2))

        // A skill opens its page: its score and what improves it.
        tab.requireActivity().onBackPressed()
        shadowOf(getMainLooper()).idle()
        // Waits again for the chart and stripes before reading the page reached with back.
        val back = tab.loaded().findViewById<RecyclerView>(R.id.skills_stripe_list)
        // The first item of the first stripe's inner list is the Compute skill, whose page opens
        // in the same host.
        back.getChildAt(0).findViewById<RecyclerView>(R.id.stripe_items).getChildAt(0).performClick()
        shadowOf(getMainLooper()).idle()
        val page = tab.loaded()
        assertEquals("Compute", page.text(R.id.skill_name))
        // The Compute score matches the overall 25, since the only session so far was the compute
        // quiz.
        assertEquals("25", page.text(R.id.skill_points))
        val improve = page.findViewById<RecyclerView>(R.id.skills_stripe_list)
        assertEquals(listOf("Improve your score"), improve.texts(R.id.stripe_title))
        // Its first item, the course of a lecture about a missed question, opens.
        improve.getChildAt(0).findViewById<RecyclerView>(R.id.stripe_items).getChildAt(0).performClick()
        val opened = shadowOf(tab.requireActivity()).nextStartedActivity
        // The item opens CourseActivity for course 201.
        assertEquals(listOf(CourseActivity::class.java.name, "201"), listOf(opened.component!!.className, opened.getStringExtra("entity_id")))
    }

    @Test
    fun aSkillsPageOpensWithNoStoredUser() {
        // Clears the stored user before the activity starts, so the page has no user to chart.
        PreferencesHelper.setUserData(null)
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("slug", "compute")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        // The activity's own NavHostFragment sits in profileFragContainer, not in a menu.
        val host = activity.supportFragmentManager.findFragmentById(R.id.profileFragContainer) as NavHostFragment
        // No user to chart: the page opens on its chart's spinner.
        assertEquals(View.VISIBLE, host.page().findViewById<View>(R.id.graph_placeholder).visibility)
    }

    @Test
    fun aChartPointsUtcDateIsReadAsUtcInAnyZoneAndEmptySkillDetailsGiveNoLines() {
        val zone = TimeZone.getDefault()
        // The default zone is JVM-wide, so it is restored in finally, where a failed assertion
        // cannot skip the restore.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val point = JsonUtils.fromJson("""{"x":"2024-01-02T03:04:05Z","y":5}""", ChartEntry::class.java)!!
            // 2024-01-02T03:04:05Z is 1704153600 for the start of that day plus 10800 + 240 + 5 =
            // 1704164645 seconds; a parse in New York's zone would be off by hours.
            assertEquals(1704164645L, point.timestampDate)
        } finally {
            TimeZone.setDefault(zone)
        }
        val skills = JsonUtils.fromJson("""{"data":[{"title":"Compute","details":[]}]}""", UserSkills::class.java)!!
        // An empty details array gives a skill with its title and no detail entries.
        assertEquals(listOf("Compute", 0), listOf(skills.skillTitle, skills.details.size))
    }

    @Test
    fun theProfileActivityOpensOnASkillWithoutAUserName() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java)
            .putExtra("slug", "compute").putExtra("slug_title", "Compute")
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()

        assertEquals("Compute", activity.findViewById<TextView>(R.id.user_name).text.toString())
        val host = activity.supportFragmentManager.findFragmentById(R.id.profileFragContainer) as NavHostFragment
        // The page still loads that skill's own data once the workers deliver it.
        assertEquals("Compute", host.loaded().text(R.id.skill_name))
    }
}
