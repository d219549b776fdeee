package com.galmenia.cloudacademyapp.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.StripesAdapter
import com.galmenia.cloudacademyapp.networking.repository.dashboard.DashboardRepository
import io.reactivex.disposables.Disposable
import timber.log.Timber
import ui.StripeItemDecoration

/** A dashboard page: the user's activity stripes (what is being studied, bookmarks), cached as "dashboard-activity". */
class DashboardStripesFragment : Fragment() {
    private val stripesAdapter = StripesAdapter(StripesAdapter.StripeType.ENTITY)
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = stripesAdapter
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        stripesAdapter.setItemDecoration(StripeItemDecoration(requireContext()))
        disposable = DashboardRepository.getStripes("dashboard-activity", false)
            .subscribe({ stripesAdapter.setStripes(it) }, { Timber.e(it) })
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }
}
