/*
 * Runs the search page from a SearchView. Each text change cancels the pending suggestion request
 * and fetches new suggestions. A submit stores the query and calls load, which cancels the
 * previous search and sends the text with the values of the checked chips. The chips come from the
 * search config fetched when the view is created, and toggling one reloads only once a query
 * exists. query is the shared state: null means no search, so blanking the field clears the
 * results and shows the placeholder again; onDestroyView drops every request and the binding.
 */
package search

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.SearchFragmentBinding
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.SearchConfig
import com.galmenia.cloudacademyapp.search.models.SearchItem
import com.google.android.material.chip.Chip
import com.qa.application.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import logging.Logger
import navigation.EntityOpener

/**
 * The menus' search page: typing shows matching titles as suggestions, a submitted query (or a
 * tapped suggestion) lists the matching content; the filter chips narrow it to the checked types
 * and difficulties. Before a query the most popular content shows in a row. A tap on a result
 * opens it (a lecture in its course's player).
 */
class SearchFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; callbacks that read it after the view
     * is gone find null and do nothing.
     */
    private var binding: SearchFragmentBinding? = null
    private val service get() = NetworkService.getInstance()
    private val disposables = CompositeDisposable()
    /**
     * Kept apart from disposables so each keystroke or search cancels only the earlier request of
     * its own kind.
     */
    private var suggestionsCall: Disposable? = null
    private var searchCall: Disposable? = null
    private val results = SearchItemAdapter()
    private val suggestions = SuggestionAdapter(null)
    /**
     * Until the config arrives there are no chips, so checked returns nothing and searches go
     * unfiltered.
     */
    private var config = SearchConfig()
    /**
     * The last submitted text; it is null before any submit and after the field is emptied, which
     * stops load and chip toggles from searching.
     */
    private var query: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = SearchFragmentBinding.inflate(inflater, container, false)
        binding = b
        b.resultsRecyclerView.layoutManager = LinearLayoutManager(context)
        b.resultsRecyclerView.adapter = results
        b.suggestionRecyclerView.layoutManager = LinearLayoutManager(context)
        b.suggestionRecyclerView.adapter = suggestions
        results.setOnItemClickListener { open(it) }
        // Suggestions carry HTML highlighting, so the text is stripped of markup; submitting with
        // true goes through onQueryTextSubmit and so runs search.
        suggestions.setSuggestionClickListener { b.searchView.setQuery(Html.fromHtml(it.highLightedSuggestion).toString(), true) }
        b.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String): Boolean {
                search(text)
                return true
            }

            override fun onQueryTextChange(text: String): Boolean {
                suggest(text)
                return true
            }
        })
        b.filterButton.setOnClickListener {
            b.filterTags.isVisible = !b.filterTags.isVisible
            it.isSelected = b.filterTags.isVisible
        }
        disposables.add(service.getSearchConfig().subscribe({ showFilters(it) }, { Logger.log(it) }))
        disposables.add(service.mostPopular(POPULAR_COUNT).subscribe({ showPopular(it) }, { Logger.log(it) }))
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        suggestionsCall?.dispose()
        searchCall?.dispose()
        binding = null
    }

    private fun showFilters(searchConfig: SearchConfig) {
        config = searchConfig
        val tags = binding?.filterTags ?: return
        // Clears chips from an earlier config so they are not added twice.
        tags.removeAllViews()
        (searchConfig.types.map { it to (StripeType.createStripeTypeFromString(it)?.labelName ?: it) } +
                searchConfig.difficulties.map { it to it }).forEach { (value, label) ->
            tags.addView(Chip(tags.context).apply {
                text = label
                // The tag keeps the raw config value that checked matches and sends, while the
                // text may be a StripeType label.
                tag = value
                isCheckable = true
                setOnCheckedChangeListener { _, _ -> if (query != null) load() }
            })
        }
    }

    /**
     * Splits the one chip group by value list: with types [course] and difficulties [beginner] and
     * both chips checked, checked(config.types) gives [course]. The cast expects only chips in
     * filterTags.
     */
    private fun checked(values: List<String>): List<String> =
        binding?.filterTags?.children.orEmpty().filter { (it as Chip).isChecked && it.tag in values }.map { it.tag as String }.toList()

    /** The most popular content as a row of cards under its header. */
    private fun showPopular(items: List<SearchItem>) {
        val b = binding ?: return
        // Expects the scroll view's first child to be the LinearLayout that holds the cards.
        val row = b.horizontalScrollView.getChildAt(0) as LinearLayout
        row.removeAllViews()
        items.forEach { item ->
            val card = layoutInflater.inflate(R.layout.search_card, row, false)
            // Converts dp to px: 280 dp at density 2.0 gives 560 px.
            card.layoutParams.width = (POPULAR_CARD_WIDTH_DP * resources.displayMetrics.density).toInt()
            SearchItemViewHolder(card, requireContext()).bind(item)
            card.setOnClickListener { open(item) }
            row.addView(card)
        }
        b.headerMostPopular.isVisible = items.isNotEmpty()
    }

    private fun suggest(text: String) {
        val b = binding ?: return
        suggestionsCall?.dispose()
        // A blank field ends the search instead of asking for suggestions.
        if (text.isBlank()) {
            b.suggestionsCard.isVisible = false
            // An emptied query brings back the most popular content.
            query = null
            searchCall?.dispose()
            results.submitList(emptyList())
            b.emptyView.isVisible = false
            b.resultsPlaceholder.isVisible = true
            return
        }
        suggestionsCall = service.searchSuggestions(text).subscribe({
            suggestions.setSuggestions(it)
            suggestions.notifyDataSetChanged()
            b.suggestionsCard.isVisible = it.isNotEmpty()
        }, { Logger.log(it) })
    }

    private fun search(text: String) {
        suggestionsCall?.dispose()
        binding?.suggestionsCard?.isVisible = false
        binding?.searchView?.clearFocus()
        query = text
        load()
    }

    /** Loads the query's results, narrowed by the checked filters. */
    private fun load() {
        val text = query ?: return
        // Only the latest query or filter set may fill the list.
        searchCall?.dispose()
        searchCall = service.search(text, checked(config.types), checked(config.difficulties))
            .subscribe({ items ->
                val b = binding ?: return@subscribe
                results.submitList(items)
                b.resultsPlaceholder.isVisible = false
                // The empty view marks a search that was answered with nothing, unlike the
                // placeholder shown before any search.
                b.emptyView.isVisible = items.isEmpty()
            }, { Logger.log(it) })
    }

    private fun open(item: SearchItem) {
        // When there is no parent object, null is passed as the parent id.
        EntityOpener(requireActivity(), null).open(Entity(compoundId = item.compoundID, title = item.title), item.parentObj?.compoundId)
    }

    companion object {
        private const val POPULAR_COUNT = 10
        private const val POPULAR_CARD_WIDTH_DP = 280
    }
}
