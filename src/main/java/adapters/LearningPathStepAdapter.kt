/*
 * Lists the non-null steps of a learning path Entity, taken from the entity at construction and
 * again in update. Each StepViewHolder fills in an icon, a title, a type label and a status line,
 * and hands its step to onLinkedItemSelected on tap.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.models.enumerations.DownloadStatusType
import com.galmenia.cloudacademyapp.models.enumerations.EntityPalette
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.qa.application.R

/** The steps of a learning path: icon, title, kind, and the step's completion or download; a tap opens the step. */
class LearningPathStepAdapter(
    private var learningPath: Entity,
    private val onLinkedItemSelected: (Entity) -> Unit
) : RecyclerView.Adapter<LearningPathStepAdapter.StepViewHolder>() {

    /**
     * A null steps list and null entries are dropped, so positions count only real steps.
     */
    private var steps = learningPath.steps.orEmpty().filterNotNull()

    /**
     * Swaps in the new entity and its steps but sends no notification, so rows change only after
     * the caller calls a notify method.
     */
    fun update(learningPath: Entity) {
        this.learningPath = learningPath
        steps = learningPath.steps.orEmpty().filterNotNull()
    }

    override fun getItemCount() = steps.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StepViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.learning_path_step_item, parent, false))

    override fun onBindViewHolder(holder: StepViewHolder, position: Int) = holder.bind(steps[position])

    inner class StepViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.step_icon)
        private val title: TextView = view.findViewById(R.id.step_title)
        private val type: TextView = view.findViewById(R.id.step_type)
        private val status: TextView = view.findViewById(R.id.step_status)

        fun bind(step: Entity) {
            // The icon is set only when the palette gives a drawable; otherwise the view keeps
            // whatever image it already had.
            EntityPalette.fromStripeType(step.entityTypeEnum()).getDrawableIcon()?.let { icon.setImageResource(it) }
            title.text = step.title
            type.text = step.entityTypeEnum()?.labelName
            val context = itemView.context
            // Checks run in order, so completion wins over download state. Example: progress 100.0
            // with DOWNLOADED shows step_completed, and 50.0 with DOWNLOADING shows
            // step_download_progress filled with downloadProgress. Neither case gives an empty
            // string, which clears an earlier status. The comparison is exact, so 99.9 does not
            // count as complete.
            status.text = when {
                step.progress?.progressCompleteness == 100.0 -> context.getString(R.string.step_completed)
                step.downloadStatus == DownloadStatusType.DOWNLOADED -> context.getString(R.string.step_downloaded)
                step.downloadStatus == DownloadStatusType.DOWNLOADING -> context.getString(R.string.step_download_progress, step.downloadProgress)
                else -> ""
            }
            itemView.setOnClickListener { onLinkedItemSelected(step) }
        }
    }
}
