/*
 * Shows the dashboard: a header with the cached user's name, company, avatar and skill score above
 * a tab pager whose pages come from DashboardViewModel. onCreateView binds the views and creates a
 * DashboardPagerAdapter. onViewCreated links the tabs to the pager and starts observeTabs, which
 * loads the current config and rebuilds the adapter only when the tab titles really change. Each
 * emission also redraws the user header and switches between the loading, content and error
 * states, which toggle the same three views. Page selection reports a tab event and a screen view
 * to Analytics.
 */
package com.galmenia.cloudacademyapp.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.core.common.analytics.Analytics
import app.core.common.analytics.DashboardTrackingEvent
import app.core.common.content.dashboard.DashboardPagerAdapter
import com.galmenia.cloudacademyapp.activities.base.BaseMenuActivity
import com.galmenia.cloudacademyapp.activities.fragments.BaseFragment
import com.galmenia.cloudacademyapp.networking.ConfigRepository
import com.galmenia.cloudacademyapp.networking.local.user.cache.DashboardRepository
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.util.ImageLoader
import com.galmenia.cloudacademyapp.util.ImageTransformation
import com.galmenia.cloudacademyapp.util.StringFormatter
import com.galmenia.cloudacademyapp.views.CustomViewPager
import com.google.android.material.tabs.TabLayout
import com.qa.application.R

class DashboardFragment : BaseFragment(), ViewPager.OnPageChangeListener {

    /**
     * These views are set in onCreateView and dereferenced with !!, so the show methods must run
     * only after that.
     */
    private var toolbar: Toolbar? = null
    private var tabLayout: TabLayout? = null
    private var pager: CustomViewPager? = null
    private var contentLayout: LinearLayout? = null
    private var messageView: TextView? = null
    private var cloudRankView: TextView? = null
    private var positionView: TextView? = null
    private var rankNameView: TextView? = null
    private var progressBar: ProgressBar? = null
    var title: String = "Dashboard"
        private set
    private var viewModel: DashboardViewModel? = null
    private var pagerAdapter: DashboardPagerAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the fields and adapter survive a
        // rotation while the views are inflated again.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        tabLayout = view.findViewById<TabLayout>(R.id.dashboard_tab_layout)
        pager = view.findViewById<CustomViewPager>(R.id.dashboard_pager)
        contentLayout = view.findViewById<LinearLayout>(R.id.dashboard_layout)
        progressBar = view.findViewById<ProgressBar>(R.id.dashboard_progress)
        messageView = view.findViewById<TextView>(R.id.dashboard_message)
        positionView = view.findViewById<TextView>(R.id.dashboard_user_position)
        rankNameView = view.findViewById<TextView>(R.id.dashboard_user_rank_name)
        cloudRankView = view.findViewById<TextView>(R.id.dashboard_user_cloudrank)
        toolbar = view.findViewById<Toolbar>(R.id.dashboard_toolbar)
        toolbar!!.setTitleTextColor(ContextCompat.getColor(requireContext(),R.color.newHeaderColor))
        // The adapter's titles are set later by observeTabs.
        pagerAdapter = DashboardPagerAdapter(childFragmentManager)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout!!.setupWithViewPager(pager)
        observeTabs()
    }

    private fun observeTabs() {
        // ViewModelProvider(this) scopes the view model to this fragment, so with retainInstance
        // the same instance is reused after the view is recreated.
        viewModel = ViewModelProvider(this).get(DashboardViewModel::class.java)
        showLoading()
        viewModel!!.load(ConfigRepository.currentConfig())
        if (viewModel!!.filteredTabs != null) {
            viewModel!!.filteredTabs!!.observe(viewLifecycleOwner,
                    { tabs ->
                        if (tabs != null) {
                            // Replacing the adapter rebuilds every page, so this happens only when
                            // the titles differ. The listener is removed before it is added so the
                            // fragment is not registered twice.
                            if (hasTabsChanged(tabs)) {
                                pagerAdapter = DashboardPagerAdapter(childFragmentManager)
                                pagerAdapter?.titles = tabs
                                pager?.removeOnPageChangeListener(this@DashboardFragment)
                                pager?.addOnPageChangeListener(this@DashboardFragment)
                                pager?.adapter = pagerAdapter
                            }
                        } else {
                            showError(null)
                        }
                        // The cached user header is refreshed on every emission, including a null
                        // tab list, which keeps its error shown.
                        val user = DashboardRepository.getUser(requireContext())
                        if (user != null) {
                            showUser(user)
                        }
                        if (tabs != null) showContent()
                    })
        }
    }

    private fun trackScreen() {
        val category = DashboardTrackingEvent.DASHBOARD
        Analytics.trackScreen(activity, category.category, category.action)
    }

    private fun trackTabSelected(index: Int) {
        var label: String? = ""
        // Index 0 and any index above 3 keep the empty label, so the first tab is tracked with an
        // empty string. For example, selecting index 2 tracks "today".
        when (index) {
            1 -> label = DOWNLOAD
            2 -> label = TODAY
            3 -> label = TRAINING_PLAN
        }
        DashboardTrackingEvent.DASHBOARD.track(label)
    }

    /**
     * Each page selection sends a tab event first and then a screen view.
     */
    override fun onPageSelected(index: Int) {
        trackTabSelected(index)
        trackScreen()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
    fun showContent() {
        contentLayout!!.visibility = View.VISIBLE
        messageView!!.visibility = View.GONE
        progressBar!!.visibility = View.GONE
    }

    fun showUser(userData: NewUserResponse) {
        // capitalize upper-cases only the first character of each name, so "abc def" becomes "Abc
        // def".
        val fullname = StringFormatter.format("%s %s", userData.firstName?.capitalize(), userData.lastName?.capitalize())
        val skillOverall = userData.skillOverall
        requireView().findViewById<TextView>(R.id.user_name).text = fullname
        requireView().findViewById<TextView>(R.id.company_name).text =  userData.defaultCompany?.account?.name
        val userAvatar = requireView().findViewById<ImageView>(R.id.user_avatar)
        ImageLoader.with(requireContext()).load(userData.avatar).transform(ImageTransformation(50, 5)).into(userAvatar)

        userAvatar.setOnClickListener {
            // The host activity must be a BaseMenuActivity, because the cast throws otherwise.
            // Tapping the avatar moves that activity's own pager to page 4.
            val activity: BaseMenuActivity = requireActivity() as BaseMenuActivity
            val viewPager: ViewPager = activity.getViewPager()
            viewPager.currentItem = 4
        }
        // Swiping between dashboard tabs is turned off each time the header is drawn, which leaves
        // tab selection to the tab layout.
        pager!!.setSwipeable(false)
        // Missing skill data falls back to a score of 0, a position of "#0" and the level
        // "Beginner".
        cloudRankView!!.text = StringFormatter.format("%d", skillOverall?.score ?: 0)
        positionView!!.text = "#%d".format(skillOverall?.leaderboard ?: 0)
        rankNameView!!.text = skillOverall?.level ?: "Beginner"
    }

    // Tabs are compared only by the part of their title before the first dash
    fun hasTabsChanged(filteredTabs: List<String>): Boolean {
        // For example, ["Today-3", "Plan"] and ["Today-5", "Plan"] both map to ["Today", "Plan"],
        // so no rebuild happens. A null adapter or null titles makes the right side null, which
        // never equals the list, so a list counts as a change whenever no titles are set.
        val filterFunction: (String) -> String = { title -> title.split("-").first() }
        return filteredTabs.map(filterFunction) != pagerAdapter?.titles?.map(filterFunction)
    }

    fun showError(errorMessage: String?) {
        contentLayout!!.visibility = View.GONE
        messageView!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.GONE
        // A null message falls back to the generic error string.
        messageView!!.text = errorMessage ?: getString(R.string.generic_error)
    }

    fun showLoading() {
        // This takes effect only while the pager has no child pages, so once pages exist a reload
        // does not hide the content behind the spinner.
        if (pager != null && pager!!.childCount == 0) {
            contentLayout!!.visibility = View.GONE
            messageView!!.visibility = View.GONE
            progressBar!!.visibility = View.VISIBLE
        }
    }

    companion object {
        private val TODAY = "today"
        private val DOWNLOAD = "download"
        private val TRAINING_PLAN = "training plan"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
