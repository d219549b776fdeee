/*
 * Shows the dashboard's activity stripes in a RecyclerView. The adapter belongs to the fragment,
 * while the load subscription lives from onViewCreated to onDestroyView. A stripe click stores the
 * stripe in StripeStore and then navigates to its content screen.
 */
package com.galmenia.cloudacademyapp.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.StripesAdapter
import com.galmenia.cloudacademyapp.library.StripeStore
import com.galmenia.cloudacademyapp.models.StripeElement
import com.galmenia.cloudacademyapp.networking.repository.dashboard.DashboardRepository
import com.qa.application.R
import io.reactivex.disposables.Disposable
import timber.log.Timber
import ui.ItemClickListener
import ui.StripeItemDecoration

/**
 * A dashboard page: the user's activity stripes (what is being studied, bookmarks), cached as
 * "dashboard-activity"; a stripe's title opens its items (dashboard_graph).
 */
class DashboardStripesFragment : Fragment() {
    /**
     * Held by the fragment rather than the view, so a recreated view reattaches the same adapter
     * and its stripes.
     */
    private val stripesAdapter = StripesAdapter(StripesAdapter.StripeType.ENTITY)
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = stripesAdapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        stripesAdapter.setItemDecoration(StripeItemDecoration(requireContext()))
        stripesAdapter.setListener(object : ItemClickListener<StripeElement> {
            // The user's own stripes open with swipe-to-remove.
            override fun onItemClick(item: StripeElement) {
                // The element itself is put in StripeStore before navigating; the bundle carries
                // only its id, its title and the swipe flag.
                StripeStore.getInstance().put(item)
                findNavController().navigate(R.id.action_dashboardStripes_to_libraryStripeContentFragment, bundleOf(
                    "stripe_id" to item.stripeId, "stripe_title" to item.title, "is_swipe_enabled" to true))
            }

            override fun onItemLongClick(item: StripeElement) {}
        })
        // Errors are only logged, so the list keeps whatever it last showed.
        disposable = DashboardRepository.getStripes("dashboard-activity", false)
            .subscribe({ stripesAdapter.setStripes(it) }, { Timber.e(it) })
    }

    override fun onDestroyView() {
        // Disposed with the view, so a late result does not reach the adapter after the view is
        // gone.
        disposable?.dispose()
        super.onDestroyView()
    }
}
