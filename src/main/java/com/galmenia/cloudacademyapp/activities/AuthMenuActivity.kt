/*
 * Sets up the signed-in main screen: a pager of sections that cannot be swiped, driven by a bottom
 * navigation bar, plus a badge on the fourth navigation item that shows download state. onCreate
 * builds the pager and menu, then calls updateDownloadIcon with Status.NONE to place the first
 * badge; later calls replace it. Back presses that the React Native layer does not consume fall
 * through to the default activity behaviour.
 */
package com.galmenia.cloudacademyapp.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.galmenia.cloudacademyapp.activities.base.BaseMenuActivity
import com.galmenia.cloudacademyapp.views.CustomViewPager
import com.galmenia.cloudacademyapp.views.RingProgressBar
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.qa.application.R
import com.tonyodev.fetch2.Status
import adapters.SectionsPagerAdapter
import navigation.LibrarySlug

class AuthMenuActivity: BaseMenuActivity(), DefaultHardwareBackBtnHandler {

    /**
     * Swaps the badge on the navigation item at index 3. Any view tagged download_view is removed
     * first, so repeated calls never stack badges, then a freshly inflated view with the same tag
     * is added. The menu must already be inflated, or the casts and getChildAt lookups fail.
     */
    fun updateDownloadIcon(status: Status, progress: Int? = null) {
        // The bar's first child is treated as its menu view; the item views sit under it in menu
        // order.
        val menuView = bottomNavigation.getChildAt(0) as BottomNavigationMenuView
        val itemView = menuView.getChildAt(3) as BottomNavigationItemView
        itemView.findViewWithTag<View?>("download_view")?.let {
            itemView.removeView(it)
        }
        val view = when (status) {
            Status.DOWNLOADING -> {
                val progressView = LayoutInflater.from(this).inflate(R.layout.custom_download_progress, null) as RelativeLayout
                val progressBar = progressView.findViewById<RingProgressBar>(R.id.badge_progress_bar)
                // progress must be non-null for DOWNLOADING, since a null here throws; the other
                // statuses ignore it.
                progressBar.setProgress(progress!!)
                progressView.tag = "download_view"
                progressView
            }
            Status.FAILED -> {
                val badgeView = LayoutInflater.from(this).inflate(R.layout.custom_download_icon, null)
                badgeView.tag = "download_view"
                val iconView = badgeView.findViewById<ImageView>(R.id.badge_progress_bar)
                iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_error_issue))
                badgeView
            }
            Status.PAUSED -> {
                val badgeView = LayoutInflater.from(this).inflate(R.layout.custom_download_icon, null)
                badgeView.tag = "download_view"
                val iconView = badgeView.findViewById<ImageView>(R.id.badge_progress_bar)
                iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_badge_pause))
                badgeView
            }
            Status.QUEUED -> {
                val badgeView = LayoutInflater.from(this).inflate(R.layout.custom_download_icon, null)
                badgeView.tag = "download_view"
                val iconView = badgeView.findViewById<ImageView>(R.id.badge_progress_bar)
                iconView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_wi_fi_issue))
                badgeView
            }
            else -> {
                val badgeView = LayoutInflater.from(this).inflate(R.layout.custom_download_icon, null)
                badgeView.tag = "download_view"
                badgeView
            }
        }
        itemView.addView(view)
    }

    /**
     * Called by React Native when its own content does not consume a back press.
     */
    override fun invokeDefaultOnBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pagerAdapter = SectionsPagerAdapter(this, false, supportFragmentManager)
        bottomNavigation.inflateMenu(R.menu.menu_main_section)
        // Clearing the tint lets the menu icons and the badge keep their own colours.
        bottomNavigation.itemIconTintList = null
        // Must follow inflateMenu, because updateDownloadIcon looks up the fourth menu item.
        updateDownloadIcon(Status.NONE, null)

        viewPager = findViewById<CustomViewPager>(R.id.container)
        viewPager.adapter = pagerAdapter
        title = pagerAdapter.getPageTitle(0)
        // Keeps up to four pages on each side of the current one alive, so switching sections does
        // not recreate their fragments.
        viewPager.offscreenPageLimit = 4
        viewPager.currentItem = 0
        viewPager.addOnPageChangeListener(this)
        // Swiping is off, so pages change only through code such as the navigation bar handling.
        viewPager.setSwipeable(false)

        bottomNavigation.selectedItemId = R.id.main_dashboard
        val primaryItem = LibrarySlug.DASHBOARD
        primaryKey = primaryItem.key()
        secondaryKey = primaryItem.label()

        handleNetworkConnectivity()
    }

    companion object

}
