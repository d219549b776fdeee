/*
 * Shows one suggestion in its card, parsing highLightedSuggestion as HTML so that its markup
 * becomes styled text rather than raw tags.
 */
package search

import android.content.Context
import android.text.Html
import android.view.View
import android.widget.TextView
import app.ui.options.OptionsViewHolder
import com.galmenia.cloudacademyapp.search.models.SearchSuggestion
import com.qa.application.R

class SuggestionViewHolder(val view: View, context: Context) :
    OptionsViewHolder<SearchSuggestion>(view, context) {

    override fun bind(item: SearchSuggestion?) {
        val title = view.findViewById<TextView>(R.id.suggestionText)
        title.text = Html.fromHtml(item?.highLightedSuggestion!!)
    }
}
