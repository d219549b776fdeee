/*
 * Shows the library screen, which loads one platform's content through LibraryViewModelBase and
 * renders whichever of three lists arrives: categories, products or stripes. onViewCreated reads
 * the navigation arguments, gets the view model, starts a load with the platform and product slugs
 * and then observes the three LiveData streams; each emission switches the screen from loading to
 * content. Clicks on each adapter's items build an argument Bundle and navigate on. For stripes,
 * the clicked object itself goes into StripeStore and only its id and title go into the bundle. On
 * each resume, onResume uses the presence of a platform slug to decide whether back and up pop
 * this screen, and it shows or hides a lock overlay from a permission check.
 */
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
import adapters.CategoryAdapter
import adapters.ProductAdapter
import adapters.StripesAdapter
import app.binding.LibraryBinding
import com.galmenia.cloudacademyapp.models.StripeElement
import com.galmenia.cloudacademyapp.networking.response.v3.CategoryTreeItem
import com.galmenia.cloudacademyapp.networking.response.v3.ChildrenItem
import com.galmenia.cloudacademyapp.networking.response.v3.SlugType
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.qa.application.R
import app.permissions.Permission2
import fentania.ToolbarFragment
import navigation.LibrarySlug
import timber.log.Timber
import ui.ItemClickListener
import ui.StripeItemDecoration
import viewmodels.LibraryViewModelBase

class LibraryFragment : ToolbarFragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView; reading binding outside that
     * window throws on the !!.
     */
    private var _binding: LibraryBinding? = null
    private val binding get() = _binding!!

    private var viewModel: LibraryViewModelBase? = null
    
    /**
     * Created once per fragment instance, so it outlives a destroyed view and is attached again to
     * the new list in showStripes.
     */
    private val stripesAdapter = StripesAdapter(StripesAdapter.StripeType.ENTITY)
    private var categoryAdapter: CategoryAdapter? = null
    private var productAdapter = ProductAdapter()
    private var dividerDecoration: DividerItemDecoration? = null

    /**
     * These three are filled from the arguments in onViewCreated. A null platformSlug means the
     * screen is the top-level library rather than a platform page, which changes back handling and
     * the Up button in onResume.
     */
    private var platformSlug: String? = null
    private var platformName: String? = null
    private var productSlug: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = LibraryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view hierarchy while the fragment itself may stay on
        // the back stack.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Back is only intercepted on a platform page, and the callback is tied to this fragment's
        // lifecycle. On the root library it is removed, so the press reaches the dispatcher's
        // other callbacks or the activity.
        if (platformSlug != null) {
            requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
        } else {
            backPressedCallback.remove()
        }
        baseActivity
            ?.supportActionBar
            ?.setDisplayHomeAsUpEnabled(platformSlug != null)
        baseActivity
            ?.supportActionBar
            ?.setDisplayShowHomeEnabled(platformSlug != null)
        // Because this runs on every resume, the overlay is re-evaluated each time the screen
        // returns. The first lambda hides it and the second shows it and logs the reason; the
        // third lambda supplies PreferencesHelper.isUserAnonymous to the check.
        Permission2.SHOW_LIBRARY.checkPermission(
            {
                binding.lockedOverlay.visibility = View.GONE
            },
            {
                binding.lockedOverlay.visibility = View.VISIBLE
                Timber.d("Permission denied, reason %s", it)
            },
            { PreferencesHelper.isUserAnonymous }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Prefers platform_name, which category clicks set, and falls back to title, which product
        // clicks set. For example, arguments holding only title and product_slug still produce a
        // header and toolbar title.
        platformName = arguments?.getString("platform_name") ?: arguments?.getString("title")
        platformSlug = arguments?.getString("platform_slug")
        productSlug = arguments?.getString("product_slug")
        binding.swipeRefresh.setColorSchemeResources(R.color.colorRed, R.color.entityLabNormal, R.color.colorCourseBlue)
        // The swipe spinner is cleared at once, and the same slugs are reloaded, so a refresh
        // repeats the initial request.
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = false
            viewModel?.loadPlatform(platformSlug, productSlug)
        }
        // The divider is only built here; showProducts adds it to the list when products are
        // shown.
        dividerDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        context?.let {
            ContextCompat.getDrawable(it, R.drawable.divider)?.let { drawable ->
                dividerDecoration!!.setDrawable(drawable)
            }
        }

        // With a name, the header and toolbar show it and setupToolbar runs. Without one, the
        // toolbar gets the capitalized LIBRARY label and setupToolbar is not called.
        platformName?.let {
            showPlatformName(it)
            binding.toolbar.setTitle(platformName)
            setupToolbar(binding.toolbar)
        } ?: run {
            binding.toolbar.setTitle(LibrarySlug.LIBRARY.label().capitalize())
        }

        // ViewModelProviders.of(this) scopes the view model to this fragment. Loading starts
        // before the observers are attached, and LiveData still hands any value it already holds
        // to an observer once that observer becomes active.
        viewModel = ViewModelProviders.of(this).get(LibraryViewModelBase::class.java)
               
        viewModel?.loadPlatform(platformSlug, productSlug)


        // The loading layout stays up until the first of the three streams emits.
        showLoading()

        // The overlay swallows all touches while it is shown
        binding.lockedOverlay.setOnTouchListener { _, _ -> true }

        observeViewModel()
    }

    fun showPlatformName(platform: String?) {
        binding.headerText.text = platform
        binding.headerText.visibility = View.VISIBLE
    }

    /**
     * A new CategoryAdapter is built on every emission. A node type other than "categories" counts
     * as a product. A product opens the product screen with its slug, title and id. A category
     * opens platform content, passing its id as platform_slug together with its display name; for
     * example, id 12 is sent as "12".
     */
    fun showCategories(categories: List<CategoryTreeItem>) {
        binding.contentList.visibility = View.VISIBLE
        categoryAdapter = CategoryAdapter(categories)
        categoryAdapter?.setOnItemClick { item, nodeType ->
            val isProduct = nodeType != "categories"
            val action = if (isProduct) {
                R.id.action_library_to_productFragment
            } else {
                R.id.action_library_to_platformContent
            }
            val bundle = Bundle().also {
                if (isProduct) {
                    it.putString("platform_slug", item.slug)
                    it.putString("title", item.displayTitle)
                    it.putString("product_slug", item.id?.toString())
                    // A null or empty children list leaves the "sub_categories" key out entirely.
                    // Otherwise the filtered children are passed as a list of minified children.
                    item.children?.takeIf { it.isNotEmpty() }?.let { subCategories ->
                        // Lab playgrounds and lab challenges are left out of the sub-categories
                        it.putParcelableArrayList(
                            "sub_categories",
                            ArrayList(
                                subCategories.filterNot { it?.slug == SlugType.LABPLAYGROUND.slug || it?.slug == SlugType.LABCHALLENGE.slug }.map { it?.toMinifiedChild() }
                            )
                        )
                    }
                } else {
                    it.putString("platform_slug", item.id?.toString())
                    it.putString("platform_name", item.displayName)
                }
            }
            findNavController().navigate(action, bundle)
        }

        binding.contentList.setAdapter(categoryAdapter)
    }

    /**
     * Only the error layout stays visible, and its text is always R.string.generic_error.
     */
    fun showError(message: String?) {
        binding.contentLayout.visibility = View.GONE
        binding.errorLayout.visibility = View.VISIBLE
        binding.loadingLayout.visibility = View.GONE
        binding.errorText.text = getString(R.string.generic_error)
    }

    /**
     * As a property, this callback exists from construction, so onResume can add or remove it on
     * any resume.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            findNavController().popBackStack()
        }
    }

    /**
     * showLoading, showContent and showError each leave exactly one of the three layouts visible.
     */
    fun showLoading() {
        binding.contentLayout.visibility = View.GONE
        binding.errorLayout.visibility = View.GONE
        binding.loadingLayout.visibility = View.VISIBLE
    }

    fun showContent() {
        binding.contentLayout.visibility = View.VISIBLE
        binding.errorLayout.visibility = View.GONE
        binding.loadingLayout.visibility = View.GONE
    }

    /**
     * The observers are bound to viewLifecycleOwner, so they are dropped with the view and
     * attached again on the next onViewCreated. On a products emission, a null list shows the
     * error. A non-null list shows nothing unless platformSlug is set. Null categories or stripes
     * still switch to content, but nothing is rendered.
     */
    fun observeViewModel() {
        viewModel?.getProducts()?.observe(viewLifecycleOwner) { products ->
            showContent()
            if (products != null) {
                platformSlug?.let { showProducts(products, it) }
            } else {
                showError(null)
            }
        }
        viewModel?.getCategories()?.observe(viewLifecycleOwner) { categories ->
            showContent()
            categories?.let(::showCategories)
        }
        viewModel?.getStripes()?.observe(viewLifecycleOwner) { stripes ->
            showContent()
            stripes?.let(::showStripes)
        }
    }

    fun showProducts(product: List<ChildrenItem>, slug: String?) {
        // Adding only when the list has no decoration at all keeps repeated product emissions from
        // stacking dividers.
        if (binding.contentList.itemDecorationCount == 0) {
            binding.contentList.addItemDecoration(dividerDecoration!!)
        }
        // INVISIBLE hides headerExtra but keeps its space in the layout.
        binding.headerExtra.visibility = View.INVISIBLE

        binding.headerText.text = "Products"
        binding.headerText.visibility = View.VISIBLE
        binding.contentList.visibility = View.VISIBLE
        binding.contentList.setAdapter(productAdapter)
        productAdapter.setItems(product)
        productAdapter.setListener(object : ItemClickListener<ChildrenItem?> {
            override fun onItemClick(item: ChildrenItem?) {
                val action = R.id.action_platformContent_to_productFragment
                // The slug passed to showProducts becomes platform_slug, and the clicked item's id
                // becomes product_slug.
                val bundle = Bundle().also {
                    it.putString("platform_slug", slug)
                    it.putString("title", item?.displayTitle)
                    it.putString("product_slug", item?.id?.toString())
                }
                findNavController().navigate(action, bundle)
            }

            override fun onItemLongClick(item: ChildrenItem?) {
            }
        })
    }

    fun showStripes(stripes: List<StripesItem>) {
        binding.stripesList.setAdapter(stripesAdapter)
        stripesAdapter.setStripes(stripes)
        stripesAdapter.setListener(object : ItemClickListener<StripeElement> {
            override fun onItemClick(item: StripeElement) {
                // The cast requires every element in the stripes adapter to be a StripesItem. The
                // stripe is stored so that LibraryStripeContentFragment can fetch it by id through
                // LibraryViewModel.getStripe.
                val stripe = item as StripesItem
                StripeStore.getInstance().put(stripe)
                // Each navigation action must start from the current destination, so the action is
                // chosen by location. On the graph's start destination, the library action is
                // used; otherwise the platform content action is used.
                val action = if (findNavController().currentDestination?.id == findNavController().graph.startDestination) {
                    R.id.action_library_to_libraryStripeContentFragment
                } else {
                    R.id.action_platformContent_to_libraryStripeContentFragment
                }
                val bundle = Bundle().also {
                    it.putString("stripe_id", stripe.id.toString())
                    it.putString("stripe_title", item.title)
                }
                findNavController().navigate(action, bundle)
            }

            override fun onItemLongClick(item: StripeElement) {
            }
        })
        context?.let {
            stripesAdapter.setItemDecoration(StripeItemDecoration(it))
        }
    }

    companion object
}
