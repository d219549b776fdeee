/*
 * Shows a quiz result screen with two tabs. Once the view exists, it gives the pager an adapter
 * that keeps its pages in this fragment's child fragment manager, then links a tab strip to that
 * pager.
 */
package com.galmenia.cloudacademyapp.contextualquiz.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.galmenia.cloudacademyapp.activities.fragments.BaseFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.qa.application.R
import app.shared.common.ViewIds

class ContextualResultFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.contextual_result_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupTabs()
    }

    fun setupTabs() {
        // The adapter is set before the mediator attaches, because attach needs the pager to
        // already have an adapter.
        requireView().findViewById<ViewPager2>(ViewIds.resultViewPager).adapter =
            ResultPagerAdapter(childFragmentManager, lifecycle)

        TabLayoutMediator(
            requireView().findViewById<TabLayout>(ViewIds.resultTabLayout),
            requireView().findViewById<ViewPager2>(ViewIds.resultViewPager)
        ) { tab, position ->
            tab.text = if (position == 0) getString(R.string.overview) else getString(R.string.questions)
        }.attach()
    }
}
