/*
 * Lists search suggestions in a RecyclerView from a list that may be null, which counts as zero
 * rows. Each row's view holder shows one suggestion, and a tap on the row passes it to an optional
 * listener.
 */
package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.search.models.SearchSuggestion
import com.qa.application.R

class SuggestionAdapter(private var suggestions: List<SearchSuggestion>?) :
    RecyclerView.Adapter<SuggestionViewHolder>() {

    /**
     * Read when a row is tapped, so a listener set after binding still applies.
     */
    private var suggestionClickListener: ((suggestion: SearchSuggestion) -> Unit)? = null

    fun setSuggestionClickListener(listener: ((suggestion: SearchSuggestion) -> Unit)?) {
        suggestionClickListener = listener
    }

    private fun onSuggestionClicked(adapter: SuggestionAdapter, suggestion: SearchSuggestion?, view: View) {
        adapter.suggestionClickListener?.invoke(suggestion!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.suggestion_card, parent, false)
        return SuggestionViewHolder(root, parent.context)
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val searchSuggestion = suggestions?.get(position)
        holder.bind(searchSuggestion)
        holder.view.setOnClickListener {
            onSuggestionClicked(this, searchSuggestion, it)
        }
    }

    override fun getItemCount(): Int {
        return suggestions?.size ?: 0
    }

    /**
     * Only swaps the list; RecyclerView sees the change only after a notify call, which this
     * method does not make.
     */
    fun setSuggestions(suggestions: List<SearchSuggestion>?) {
        this.suggestions = suggestions
    }
}
