/*
 * Fills one search-result card from a SearchItem each time the row is bound. The entity type picks
 * the icon and, for lectures and lab steps, a parent line. The category becomes a gradient-styled
 * prefix on the description, question descriptions are blurred, and the difficulty label and
 * rating show only when present. Visibility of the parent line, icon, level label and rating, and
 * the blur filter, are set on every path, so a recycled card does not keep them from its previous
 * item.
 */
package search

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.set
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import app.ui.options.OptionsViewHolder
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.search.models.SearchItem
import com.qa.application.R
import spans.GradientTextSpan
import utils.ViewUtils

class SearchItemViewHolder(itemView: View, context: Context) :
    OptionsViewHolder<SearchItem>(itemView, context) {

    companion object {
    }

    override fun bind(searchItem: SearchItem?) {
        val title = itemView.findViewById<TextView>(R.id.title)
        val shortDescription = itemView.findViewById<TextView>(R.id.description)

        val levelLabel = itemView.findViewById<TextView>(R.id.levelLabel)
        val labelPlaceholder = itemView.findViewById<TextView>(R.id.labelPlaceholder)
        val rating = itemView.findViewById<RatingBar>(R.id.ratingBar)
        val ratingText = itemView.findViewById<TextView>(R.id.entityRating)
        val typeLabel = itemView.findViewById<TextView>(R.id.entityCategory)
        val parentLabel = itemView.findViewById<TextView>(R.id.parentTitle)

        val entityIcon = itemView.findViewById<ImageView>(R.id.entityIcon)
        // Read once and used twice: for the gradient prefix, and to decide whether the description
        // gets that prefix.
        val categoryName = searchItem?.category


        // Corner radius for GradientTextSpan, stored as an integer resource and converted to
        // float.
        val radius = context.resources.getInteger(R.integer.category_corner_radius).toFloat()

        title.text = ViewUtils.fitText(searchItem?.title!!, 20, " ")
        // Hidden first so that only a lecture or lab step with a parent shows this line, even on a
        // recycled card.
        parentLabel.isVisible = false

        // An icon comes either as a resource id or as a drawable loaded in the branch; the
        // drawable wins when both are checked below.
        var entityIconId: Int? = null
        var entityIconDrawable: Drawable? = null

        // Types with no branch of their own fall to else and get the generic product icon.
        when (StripeType.createStripeTypeFromString(searchItem.compoundID.entityType)) {

            StripeType.COURSE -> {
                entityIconId = R.drawable.ic_course
            }

            StripeType.LEARNING_PATH -> {
                entityIconId = R.drawable.ic_lp
            }

            StripeType.LECTURE -> {
                entityIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_lecture_colored)
                // The parent line is the parent's type with its first letter upper-cased and in
                // bold, then its title: type "course" and title "Intro" give "<b>Course</b>:
                // Intro", which Html.fromHtml turns into styled text; a null type prints as
                // "null".
                searchItem.parentObj?.let {
                    parentLabel.isVisible = true
                    val formatted = String.format(
                        "<b>%s</b>: %s",
                        it.compoundId?.entityType?.capitalize(),
                        it.title
                    )
                    parentLabel.text = Html.fromHtml(formatted)
                }
            }

            StripeType.LAB -> {
                entityIconId = R.drawable.ic_lab
            }

            StripeType.BLOGPOST -> {
                entityIconId = R.drawable.ic_blogpost
            }

            StripeType.LABCHALLENGE -> {
                entityIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_lab_challenge_colored)
            }

            StripeType.LABSTEP -> {
                entityIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_labstep_colored)
                // Same bold-prefix line as for lectures, but labelled with the parent's
                // normalizedDescriptiveTypeLabel instead of its capitalized entity type.
                searchItem.parentObj?.let {
                    parentLabel.isVisible = true
                    val formatted = String.format(
                        "<b>%s</b>: %s",
                        it.normalizedDescriptiveTypeLabel,
                        it.title
                    )
                    parentLabel.text = Html.fromHtml(formatted)
                }
            }

            StripeType.QUIZ -> {
                entityIconId = R.drawable.ic_quiz
            }

            StripeType.QUESTION -> {
                entityIconId = R.drawable.ic_question
            }

            StripeType.EXAM -> {
                entityIconId = R.drawable.ic_exam
            }

            StripeType.RESOURCE -> {
                entityIconId = R.drawable.ic_resource
            }

            else -> {
                entityIconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_all_product_new)
            }

        }

        // Every branch above sets exactly one of the two, so the icon is hidden only when
        // getDrawable returned null.
        if (entityIconDrawable != null) {
            entityIcon.isVisible = true
            entityIcon.setImageDrawable(entityIconDrawable)
        } else if (entityIconId != null) {
            entityIcon.isVisible = true
            entityIcon.setImageDrawable(ContextCompat.getDrawable(context, entityIconId))
        } else {
            entityIcon.isVisible = false
        }

        var prefixStr : Spanned? = null

        if (categoryName != null) {
            val formatted = SpannableStringBuilder(categoryName)

            // Same object as formatted, so the span added just below is part of prefixStr too.
            prefixStr = formatted

            // The core-ktx range setter uses 0 as start and count as end, so the gradient covers
            // every character: "AWS" gets one span from 0 to 3.
            formatted[0..formatted.count()] = GradientTextSpan(
                context,
                ContextCompat.getColor(context, R.color.primary700),
                ContextCompat.getColor(context, R.color.primary050),
                radius
            )

        }

        // Compared as a string against extendedName, not through createStripeTypeFromString as
        // above.
        val entityType = searchItem.compoundID.entityType

        // Lectures get parsed HTML and questions their raw text. Only other types with a non-empty
        // category get the gradient prefix: category "AWS" and description "<i>Intro</i>" give a
        // gradient "AWS" followed directly by an italic "Intro", since the middle piece is empty.
        val shortDescriptionStr = if (entityType == StripeType.LECTURE.extendedName) {
            searchItem.shortDescription?.let { Html.fromHtml(it) }
        } else if (entityType == StripeType.QUESTION.extendedName) {
            searchItem.shortDescription
        } else {
            if (categoryName == null || categoryName.isEmpty()) {
                searchItem.shortDescription?.let { Html.fromHtml(it) }
            } else {
                // TextUtils.concat keeps the spans of each piece; a null description leaves just
                // the category.
                TextUtils.concat(prefixStr, SpannedString(""), searchItem.shortDescription?.let { Html.fromHtml(it) } ?: "")
            }
        }

        shortDescription.text = shortDescriptionStr

        // Question descriptions are drawn blurred with a 25-pixel normal blur on the text paint;
        // the else branch clears the filter so that a recycled card that showed a question becomes
        // readable again.
        if (searchItem.compoundID.entityType == StripeType.QUESTION.extendedName) {
            shortDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            val filter = BlurMaskFilter(25f, BlurMaskFilter.Blur.NORMAL)
            shortDescription.paint.maskFilter = filter

        } else {
            shortDescription.paint.maskFilter = null
        }

        // A null or empty difficulty hides both the level label and its placeholder; a difficulty
        // shows them again on a recycled row.
        if (!TextUtils.isEmpty(searchItem.difficultyLabel)) {
            levelLabel.text = searchItem.difficultyLabel
            labelPlaceholder.visibility = View.VISIBLE
            levelLabel.visibility = View.VISIBLE
        } else {
            labelPlaceholder.visibility = View.GONE
            levelLabel.visibility = View.GONE
        }

        // Only these two exact English strings are swapped for string resources; any other label,
        // null included, is shown as given.
        typeLabel.text = when (searchItem.typeLabel) {
            "Learning Path" -> context.getString(R.string.learning_path)
            "Course" -> context.getString(R.string.course)
            else -> searchItem.typeLabel
        }

        // The rating shows only when it is above zero; null or 0.0 hides the bar and the number as
        // invisible, which keeps their space, unlike the GONE used for the level label. A rating
        // of 3.75 fills the bar to 3.75 and prints "3.8" in the default locale's number format.
        if (searchItem.rating != null && searchItem.rating!! > 0.0) {
            rating.rating = searchItem.rating!!.toFloat()
            ratingText.text = String.format("%.1f", searchItem.rating!!.toFloat())
            rating.isInvisible = false
            ratingText.isInvisible = false

        } else {
            rating.isInvisible = true
            ratingText.isInvisible = true
        }
    }


}
