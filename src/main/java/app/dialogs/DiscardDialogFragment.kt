/*
 * Shows a bottom sheet that offers discard, continue later, submit and, for exams, resume, and
 * reports the chosen action to a listener. The companion create() packs the entity, the exam flag
 * and the seconds into arguments. onCreateView reads those arguments to fill the texts and wire
 * the clicks. For exams, an interval ticks once a second, counts remainingSeconds down and redraws
 * the description. onSaveInstanceState keeps the count across recreation, and onDestroy disposes
 * the ticker. Each click passes the id–type pair and one companion action code to the listener set
 * by setActionListener.
 */
package app.dialogs

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.network.NetworkMonitor
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qa.application.R
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class DiscardDialogFragment : BottomSheetDialogFragment() {

    /** Remaining seconds, decremented by 1 on every "tick" event */
    private var remainingSeconds = 0L


    /**
     * Holds the one-second ticker started in onCreateView so onDestroy can stop it; it stays null
     * when the dialog is not for an exam.
     */
    private var timerSubscription: Disposable? = null
    /**
     * Receives (entityId to entityType, action code); clicks made before a listener is set do
     * nothing.
     */
    private var actionListener: ((Pair<String, String>, Int) -> Unit)? = null

    /** Dialog remaining time description */
    lateinit var dialogDescription: TextView


    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = BottomSheetDialog(requireContext(), theme)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.bottom_sheet_discard, container, false)

        // The !! calls require arguments, as set by create; a fragment made without them throws
        // here.
        val entityType = arguments!!.getString(ENTITY_TYPE, "")
        val entityId = arguments!!.getString(ENTITY_ID, "")
        // A missing flag counts as an exam, so the timer and the resume row show by default.
        val showResume = arguments!!.getBoolean(IS_EXAM, true)

        val dialogTitle = view.findViewById<TextView>(R.id.dialog_title)
        dialogDescription = view.findViewById(R.id.dialog_descr)

        val discardDescription = view.findViewById<TextView>(R.id.discard_description)
        val continueDescription = view.findViewById<TextView>(R.id.continue_description)
        val submitDescription = view.findViewById<TextView>(R.id.submit_description)

        val discardContainer = view.findViewById<LinearLayout>(R.id.discard_container)
        val continueContainer = view.findViewById<LinearLayout>(R.id.continue_container)
        val submitContainer = view.findViewById<LinearLayout>(R.id.submit_container)
        val resumeContainer = view.findViewById<LinearLayout>(R.id.resume_container)

        // The layout text holds a format slot filled with the entity type, e.g. "quiz" becomes
        // "Quiz".
        dialogTitle.text = String.format(dialogTitle.text.toString(), entityType?.capitalize())

        // A recreated dialog goes on from the saved count. Otherwise a missing key gives 0. The
        // value is widened to Long for DateUtils.formatElapsedTime.
        remainingSeconds = savedInstanceState?.getLong(REMAINING_SECONDS) ?: arguments!!.getInt(REMAINING_SECONDS).toLong()

        if (showResume) {
            showRemainingTime()

            // start emitting "tick" events every sec to update the UI
            timerSubscription = Observable
                .interval(1, TimeUnit.SECONDS)
                .compose(NetworkService.instance.applySchedulersOnBackgroundThread())
                .subscribe {
                    decrementRemainingSeconds()
                    // Redraws only while the count stays above zero: starting from 3, the ticks
                    // show 00:02 and 00:01, then the text stays as it is.
                    if (getRemainingSeconds() > 0) showRemainingTime()
                }
        } else {
            dialogDescription.text = getString(R.string.quiz_discard_msg)
        }

        discardDescription.text = String.format(discardDescription.text.toString(), entityType?.capitalize())
        // Outside exams, the continue row names a session instead of the entity type.
        continueDescription.text = String.format(continueDescription.text.toString(), if (showResume) entityType?.capitalize() else "Session")
        submitDescription.text = String.format(submitDescription.text.toString(), entityType?.capitalize())

        val compoundId = entityId to entityType

        // Resume is offered only for exams; otherwise the row is removed from the layout.
        if (showResume) resumeContainer.setOnClickListener { onResumeClick(compoundId, it) } else resumeContainer.visibility = View.GONE

        // The network is checked once, when the view is built; without it, submit is disabled and
        // dimmed to 40% opacity.
        if (!NetworkMonitor.isNetworkAvailable()) {
            submitContainer.isEnabled = false
            submitContainer.alpha = 0.4f
        }

        // action click listeners
        discardContainer.setOnClickListener { onDiscardClick(compoundId, it) }
        continueContainer.setOnClickListener { onContinueClick(compoundId, it) }
        submitContainer.setOnClickListener { onSubmitClick(compoundId, it) }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as a Long and read back in onCreateView in place of the argument value.
        outState.putLong(REMAINING_SECONDS, remainingSeconds)
    }

    override fun onDestroy() {
        // dispose the subscription (unsubscribe from events) if needed
        timerSubscription?.dispose()
        super.onDestroy()
    }

    /** Shows the remaining time in the description */
    fun showRemainingTime() {
        // formatElapsedTime turns e.g. 125 into "02:05", and Html.fromHtml renders the surrounding
        // bold tags.
        val desc = String.format(
            getString(R.string.discard_exam_description),
            "<b>" + DateUtils.formatElapsedTime(remainingSeconds) + "</b>"
        )

        dialogDescription.text = Html.fromHtml(desc)
    }

    /**
     * Locks on the fragment, so concurrent decrements apply one at a time.
     */
    @Synchronized
    fun decrementRemainingSeconds() {
        remainingSeconds--
    }

    private fun onResumeClick(compoundId: Pair<String, String>, view: View) {
        actionListener?.invoke(compoundId, DiscardDialogFragment.RESUME)
    }


    private fun onDiscardClick(compoundId: Pair<String, String>, view: View) {
        actionListener?.invoke(compoundId, DiscardDialogFragment.DISCARD)
    }

    private fun onContinueClick(compoundId: Pair<String, String>, view: View) {
        actionListener?.invoke(compoundId, DiscardDialogFragment.CONTINUE_LATER)
    }

    private fun onSubmitClick(compoundId: Pair<String, String>, view: View) {
        actionListener?.invoke(compoundId, DiscardDialogFragment.SUBMIT)
    }

    //-------------------------- SETTERS --------------------------//

    /** Set discard actions action listener */
    fun setActionListener(actionListener: ((Pair<String, String>, Int) -> Unit)?) {
        this.actionListener = actionListener
    }

    //-------------------------- GETTERS --------------------------//

    fun getRemainingSeconds() = remainingSeconds

    /**
     * The listener receives action codes 0 to 3; the private keys name the argument and
     * saved-state entries.
     */
    companion object Factory {

        // LOCAL PROPERTIES //
        const val DISCARD = 0
        const val CONTINUE_LATER = 1
        const val SUBMIT = 2
        const val RESUME = 3

        private const val ENTITY_TYPE = "entity_type"
        private const val ENTITY_ID = "ENTITY_ID"
        private const val IS_EXAM = "is_exam"
        private const val REMAINING_SECONDS = "remaining_seconds"

        /** Create the dialog instance */
        fun create(entity: CompoundID, isExam: Boolean, remainingSeconds: Int): DiscardDialogFragment {

            val dialogFragment = DiscardDialogFragment()

            val bundle = Bundle()

            // A null entity type stores null, which getString in onCreateView reads back as its ""
            // default.
            bundle.putString(ENTITY_TYPE, entity.entityType?.capitalize())
            bundle.putString(ENTITY_ID, entity.entityId)
            bundle.putBoolean(IS_EXAM, isExam)
            bundle.putInt(REMAINING_SECONDS, remainingSeconds)

            dialogFragment.arguments = bundle

            return dialogFragment
        }
    }
}
