package com.galmenia.cloudacademyapp.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import adapters.StripeContentAdapter
import adapters.StripesAdapter
import app.binding.LibraryStripeContentBinding
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.qa.application.R
import fentania.ToolbarFragment
import swipe.SwipeCallback
import ui.StripeItemDecoration

/**
 * Lists the items of one stripe, which LibraryFragment put in StripeStore. The arguments
 * "stripe_id" and "stripe_title" are required.
 */
class LibraryStripeContentFragment : ToolbarFragment() {
    private var _binding: LibraryStripeContentBinding? = null
    private val binding get() = _binding!!

    lateinit var stripeId: String
    private var title: String? = null
    private var type: Int = 0

    var viewModel: LibraryViewModel? = null
        private set
    private val stripesAdapter = StripeContentAdapter()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LibraryStripeContentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProviders.of(this).get(LibraryViewModel::class.java)
        // A missing id or title throws here. A missing "stripe_type" is read as 0 by getInt.
        stripeId = arguments?.getString("stripe_id")!!
        type = arguments?.getInt("stripe_type")!!
        title = arguments?.getString("stripe_title")!!
        // Tied to the view lifecycle, so the callback goes away with the view.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    findNavController().popBackStack()
                }
            }
        )
        title?.let { binding.toolbar.setTitle(it) }
        setupToolbar(binding.toolbar)

        // If the store holds nothing under this id, an empty list is shown.
        val stripeElement = viewModel?.getStripe(stripeId)
        val items = (stripeElement?.items?.filterNotNull()) ?: emptyList()
        showStripeContent(items, type)
    }

    fun showStripeContent(stripes: List<Any>, stripeType: Int) {
        // Swipe-to-remove is on only when the argument is present and true.
        val isSwipeEnabled = arguments?.getBoolean("is_swipe_enabled") ?: false
        // Only these three stripe types are rendered. Any other type leaves the list without an
        // adapter.
        if (stripeType == StripesAdapter.StripeType.ENTITY.ordinal
            || stripeType == StripesAdapter.StripeType.ENTITY_MINIFIED.ordinal
            || stripeType == StripesAdapter.StripeType.EXPLANATION.ordinal
        ) {
            context?.let { androidContext ->
                val dividerDecoration = DividerItemDecoration(
                    activity,
                    DividerItemDecoration.VERTICAL
                )
                ContextCompat.getDrawable(androidContext, R.drawable.divider)?.let { drawable ->
                    dividerDecoration.setDrawable(drawable)
                }
                binding.recyclerView.addItemDecoration(dividerDecoration)
            }
            if (isSwipeEnabled) enableSwipeRemoval()
            // The type is set before the adapter is attached and filled.
            stripesAdapter.setStripeType(stripeType)
            binding.recyclerView.setAdapter(stripesAdapter)
            stripesAdapter.setItems(ArrayList(stripes))
            stripesAdapter.setItemDecoration(StripeItemDecoration(requireContext()))
        }
    }

    fun enableSwipeRemoval() {
        val itemTouchCallback =
            SwipeCallback(stripesAdapter, false, false, true, requireContext())
        val itemTouchHelper = ItemTouchHelper(itemTouchCallback)

        stripesAdapter.setOnItemRemoved {
            // A removed item must have an entity or this throws. The "dashboard-activity" cache is
            // dropped so it is not served after the removal.
            viewModel?.removeEntity(toBeRemoved = it.entity!!, stripeId = stripeId)
            NetworkService.getInstance().removeFromCache("dashboard-activity")
        }

        itemTouchHelper.attachToRecyclerView(binding.recyclerView)
    }

    companion object
}
