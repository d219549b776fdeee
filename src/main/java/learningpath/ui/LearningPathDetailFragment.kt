/*
 * Shows a learning path's steps and its completion card, driven by live data from the host
 * activity's presenter. onViewCreated observes the learning path and single-step streams, and each
 * emission builds or refreshes the step adapter, re-attaches download observation and, when
 * progress allows, fills the completion card. The card's two buttons switch between generating and
 * viewing a certificate, and between LinkedIn sharing and a notice, depending on whether the
 * session holds a certificate URL. Generating a certificate runs a query in the view lifecycle
 * scope. On success it rewires both buttons, writes the entity to the network cache and opens the
 * URL. All view access goes through a binding that exists only between onCreateView and
 * onDestroyView.
 */
package learningpath.ui

import com.galmenia.cloudacademyapp.util.gone
import com.galmenia.cloudacademyapp.util.show
import adapters.LearningPathStepAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import animators.StepItemAnimator
import app.binding.LearningPathDetailBinding
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.LearningPathDownloadable
import com.galmenia.cloudacademyapp.learningpath.LearningPathActivity
import com.galmenia.cloudacademyapp.learningpath.LearningPathPresenter
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.DownloadStatusType
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.qa.application.R
import com.tonyodev.fetch2.Status
import graphql.GenerateCertificateQuery
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navigation.EntityOpener
import fentania.ActivityFragment
import repository.DataRepository
import results.ApiResult
import com.galmenia.cloudacademyapp.util.DateUtils
import utils.ViewUtils

class LearningPathDetailFragment : ActivityFragment() {

    /**
     * Binding for the fragment's views, cleared in onDestroyView
     */
    private var binding: LearningPathDetailBinding? = null

    /**
     * Throws if called before onCreateView or after onDestroyView, so callbacks that run later
     * must stay tied to viewLifecycleOwner.
     */
    private fun requireBinding(): LearningPathDetailBinding = binding!!

    fun generateCertificate(entity: Entity){
        // A missing compound id becomes an empty string, and an empty id skips the request
        // entirely.
        val courseId = entity.compoundId?.entityId ?: ""
        if (courseId.isNotEmpty()){
            // The query runs off the main thread, and every UI change returns to Dispatchers.Main.
            // The work ends with the view, so no answer reaches a destroyed one.
            viewLifecycleOwner.lifecycleScope.launch {
                // The id must parse as an integer because the query takes an Int.
                val result = DataRepository.execute(GenerateCertificateQuery(Integer.parseInt(courseId)))
                if (result is ApiResult.Success) {
                    // A successful result may still carry no certificate, in which case only the
                    // loading state is cleared.
                    val certificate = result.data.certificate
                    withContext(Dispatchers.Main) {
                        requireBinding().entityCompletedView.certificateButton.hideLoading()
                        // A response without a URL changes nothing else on screen.
                        certificate?.url?.let { certificateUrl ->
                            entity.session?.certificateUrl = certificateUrl
                            updateCertificateAction(entity)
                            updateCertificateButton(entity)
                            // Writes the changed entity into the network cache, keyed by the
                            // learning path stripe type.
                            NetworkService.getInstance().updateEntityInCache(entity, StripeType.LEARNING_PATH.toString())
                            openCertificate(certificateUrl)
                        }
                    }
                }
                else {
                    withContext(Dispatchers.Main) {
                        // The failure path also ends loading, so the button stops its progress
                        // indicator whatever the outcome.
                        requireBinding().entityCompletedView.certificateButton.hideLoading()
                        Toast.makeText(requireContext(), R.string.error_generating_certificate, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    fun openCertificate(certificatePath: String){
        // The certificate URL is opened through a chooser, so the user picks which app shows it.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(certificatePath)
        startActivity(Intent.createChooser(intent, getString(R.string.choose_option)))
    }


    fun observeDownloads(learningPath: Entity) {
        (hostActivity?.presenter?.downloadLiveData())?.apply { removeObservers(viewLifecycleOwner) }?.observe(
            viewLifecycleOwner
        ) { download ->
            if (download?.isValid == true) {
                // Copy each child download's progress and status onto the matching learning path step
                val groupEntityDownloadable = (download as? LearningPathDownloadable)
                // Downloads that are not a LearningPathDownloadable are ignored.
                if (groupEntityDownloadable != null) {
                    groupEntityDownloadable.childDownloads.forEach { childDownload ->
                        val childGroupDownloadable = childDownload as? GroupEntityDownloadable
                        // A step matches a child download when its downloadableTag equals the
                        // child's tag. Only the first match is updated.
                        val entity = learningPath.steps?.firstOrNull {
                            it?.downloadableTag == childGroupDownloadable?.tag
                        }
                        // Missing group progress counts as 0.
                        entity?.downloadProgress = childGroupDownloadable?.groupProgress ?: 0
                        if (entity != null) {
                            // Reaching 100 percent forces DOWNLOADED whatever the reported status.
                            // For example, groupProgress 100 with a fetch status still in progress
                            // shows as downloaded, while 40 maps the fetch status, or Status.NONE
                            // when there is none.
                            entity.downloadStatus = if (entity.downloadProgress >= 100) {
                                DownloadStatusType.DOWNLOADED
                            } else {
                                DownloadStatusType.fromDownloadStatus(
                                    childGroupDownloadable?.groupStatus ?: Status.NONE
                                )
                            }
                        }
                    }
                    (requireBinding().stepsList.adapter as? LearningPathStepAdapter)?.update(
                        learningPath
                    )
                    // Steps are changed in place on the learning path object, so the whole list is
                    // redrawn after the adapter receives it.
                    requireBinding().stepsList.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    fun updateLearningPath(updatedLp: Entity, updatedChildPosition: Int? = null) {
        // The first call creates the adapter and step animator. Later calls only push new data
        // into it.
        if (requireBinding().stepsList.adapter == null) {
            val adapter = LearningPathStepAdapter(
                updatedLp,
                onLinkedItemSelected = {
                    EntityOpener(requireActivity(), updatedLp).open(it)
                }
            )
            requireBinding().stepsList.adapter = adapter
            requireBinding().stepsList.itemAnimator = StepItemAnimator()
        } else {
            val adapter = requireBinding().stepsList.adapter as LearningPathStepAdapter
            adapter.update(updatedLp)
            // A known position redraws just that step so the item animator can animate it.
            // Otherwise every row is rebound.
            if (updatedChildPosition != null) {
                adapter.notifyItemChanged(updatedChildPosition)
            } else {
                adapter.notifyDataSetChanged()
            }
        }
    }



    fun updateCompletionState(entity: Entity) {
        // Completeness is truncated to an Int, so 99.6 becomes 99 and still shows assessment
        // progress rather than the completed state.
        val progressCompleteness = entity.progress?.progressCompleteness?.toInt() ?: 0
        // The buttons are rewired before the card is shown, so it never appears with stale click
        // handlers.
        updateCertificateAction(entity)
        updateCertificateButton(entity)

        // Only exactly 100 shows the completed state.
        if (progressCompleteness == 100) {
            showCompletedState()
        } else {
            showAssessmentProgress(progressCompleteness)
        }

        requireBinding().entityCompletedView.root.show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is created here and owned until onDestroyView clears it.
        binding = LearningPathDetailBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding drops view references once the view is gone, and requireBinding
        // fails if anything touches it afterwards.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireBinding().toolbar.gone()

        // With nested scrolling off, the step list scrolls as part of the outer NestedScrollView
        // instead of on its own.
        requireBinding().stepsList.isNestedScrollingEnabled = false
        requireBinding().stepsList.layoutManager = LinearLayoutManager(activity)

        // The host presenter must be a LearningPathPresenter for either stream to be observed.
        val presenter = hostActivity?.presenter as? LearningPathPresenter

        presenter?.entityLiveData()?.observe(viewLifecycleOwner) { learningPath ->
            if (learningPath != null) {
                // Hide the start button when scrolled to the bottom, otherwise show it unless the learning path is complete
                requireBinding().scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                    if (requireBinding().scrollView.getChildAt(0).bottom == requireBinding().scrollView.height + scrollY) {
                        hostActivity?.setStartButtonVisible(false)
                    } else {
                        // Away from the bottom, the start button shows unless completeness is
                        // exactly 100. A null progress counts as 0.
                        hostActivity?.setStartButtonVisible((learningPath.progress?.progressCompleteness ?: 0.0) != 100.0)
                    }
                })
                observeDownloads(learningPath)
                updateLearningPath(learningPath)
                val successfulProgress = learningPath.progress?.progressSuccessful
                // The completion card is filled only when successful progress is exactly 100.0.
                if (successfulProgress == 100.0){
                    updateCompletionState(learningPath)
                }
            }
        }

        // Observe step changes that could affect the learning path progress
        presenter?.stepEntityLiveData()?.observe(viewLifecycleOwner) { stepEntity ->
            val learningPath = presenter.entityLiveData().value
            learningPath?.let { lp ->
                val updatedSteps = (lp.steps?.filterNotNull() ?: emptyList()).map {
                    if (it.compoundId == stepEntity.compoundId) {
                        it.copy(progress = stepEntity.progress)
                    } else {
                        it
                    }
                }
                // The rebuilt path is passed on but not written back into entityLiveData, so each
                // step change starts again from the presenter's value.
                val updatedLearningPath = lp.copy(
                    steps = updatedSteps
                )
                // The index comes from the original list and is null when it has no steps, which
                // leads updateLearningPath to redraw every row.
                val stepEntityIndex = lp.steps?.indexOfFirst { it?.compoundId == stepEntity.compoundId}
                updateLearningPath(updatedLearningPath, stepEntityIndex)
                (hostActivity as? LearningPathActivity)?.onLearningPathChanged(updatedLearningPath)
                // A review request is made when the rebuilt path reports exactly 100.0
                // completeness.
                if (updatedLearningPath.progress?.progressCompleteness == 100.0) {
                    ((requireActivity() as? LearningPathActivity)?.galmeNiaApplication)?.requestReview(
                        requireActivity()
                    )
                }
            }
        }
    }



    /**
     * Update the completion card's share button: LinkedIn sharing when a certificate exists, a notice otherwise.
     */
    fun updateCertificateButton(entity: Entity) {
        val certificatePath = entity.session?.certificateUrl
        // A missing end date gives a null completion date, which buildLinkedInUrl replaces with
        // the current date.
        val completionDate = if (entity.session?.endDate != null) DateUtils.parseDate(entity.session?.endDate!!) else null

        // A stored URL gives the darker neutral500 style and LinkedIn sharing. Without one, the
        // lighter neutral300 style and the not-generated notice are used.
        if (certificatePath != null) {
            requireBinding().entityCompletedView.shareButton.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.neutral500))
            requireBinding().entityCompletedView.shareButton.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.neutral500)))

            requireBinding().entityCompletedView.shareButton.setOnClickListener { view ->
                onShareCertificate(certificatePath, completionDate, entity, view)
            }
        } else {
            requireBinding().entityCompletedView.shareButton.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.neutral300))
            requireBinding().entityCompletedView.shareButton.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.neutral300)))
            requireBinding().entityCompletedView.shareButton.setOnClickListener { view ->
                onCertificateNotGenerated(view)
            }
        }
    }


    /**
     * Shows the assessment texts and fills the progress circle with the given percentage, from 0
     * to 100.
     */
    fun showAssessmentProgress(progress: Int) {
        requireBinding().entityCompletedView.subtitle.setText(getString(R.string.lp_completed_assessment))
        requireBinding().entityCompletedView.description.setText(getString(R.string.lp_completed_description_assessment))
        requireBinding().entityCompletedView.progressCircle.setProgress(progress)
    }

    /**
     * Swaps in the completed texts and drawables, hides the assessment-passed label and fills the
     * circle to 100.
     */
    fun showCompletedState() {
        requireBinding().entityCompletedView.subtitle.setText(getString(R.string.lp_completed_subtitle))
        requireBinding().entityCompletedView.description.setText(getString(R.string.lp_completed_description))
        requireBinding().entityCompletedView.circleBackground.background = ContextCompat.getDrawable(requireContext(), R.drawable.lp_circle_completed)
        requireBinding().entityCompletedView.progressCircle.background = ContextCompat.getDrawable(requireContext(), R.drawable.circle_progress_shape)
        requireBinding().entityCompletedView.progressLabel.text = getString(R.string.completed_label)
        requireBinding().entityCompletedView.assessmentPassedLabel.gone()
        requireBinding().entityCompletedView.progressCircle.setProgress(100)

    }

    /**
     * Update the certificate button: generate the certificate if missing, otherwise open it.
     */
    fun updateCertificateAction(entity: Entity) {
        val certificatePath = entity.session?.certificateUrl
        // Without a URL the button offers download and generates the certificate on click. With
        // one, it opens the stored URL and gets the lp500 background.
        if (certificatePath == null) {
            requireBinding().entityCompletedView.certificateButton.text = getString(R.string.download_certificate)
            requireBinding().entityCompletedView.certificateButton.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_cloud_download)
            requireBinding().entityCompletedView.certificateButton.setOnClickListener { view ->
                onDownloadCertificateClick(entity
                ,view)
            }
        } else {

            requireBinding().entityCompletedView.certificateButton.text = getString(R.string.view_certificate)
            requireBinding().entityCompletedView.certificateButton.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_view_certificate)
            requireBinding().entityCompletedView.certificateButton.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.lp500))
            requireBinding().entityCompletedView.certificateButton.setOnClickListener { view ->
                onViewCertificateClick(certificatePath, view)
            }
        }
    }

    /**
     * Builds the LinkedIn add-certification link, choosing the path by whether the app is
     * installed.
     */
    companion object LinkedInShareHelper {
        fun buildLinkedInUrl(isAppInstalled: Boolean, certificatePath: String, endDate: Date?, entityName: String): Uri {
            val calendar = Calendar.getInstance()
            // A null end date falls back to the current date, so the issue month and year are
            // still set.
            calendar.time = endDate ?: Date() // Use current date if null

            val path = if (isAppInstalled) {
                "/profile/add/"
            } else {
                "/mwlite/me/add/certification/"
            }

            return Uri.Builder()
                .scheme("https")
                .authority("linkedin.com")
                .path(path)
                .appendQueryParameter("certUrl", certificatePath)
                .appendQueryParameter("issueMonth", (calendar.get(Calendar.MONTH) + 1).toString())
                .appendQueryParameter("issueYear", calendar.get(Calendar.YEAR).toString())
                .appendQueryParameter("name", entityName)
                .appendQueryParameter("organizationId", "ORGANIZATION_ID")
                .appendQueryParameter("startTask", "CERTIFICATION_NAME")
                .build()
        }
    }

    private fun onShareCertificate(certificatePath: String, completionDate: Date?, entity: Entity, view: View?) {
        val packageManager = requireContext().packageManager
        // Checks for the LinkedIn app package to pick the link path.
        val isLinkedInInstalled = ViewUtils.isPackageInstalled(packageManager, "com.linkedin.android")
        // A null title is sent as an empty name.
        val uri = buildLinkedInUrl(isLinkedInInstalled, certificatePath, completionDate, entity.title ?: "")

        with(Intent(Intent.ACTION_VIEW)) {
            data = uri
            startActivity(Intent.createChooser(this, getString(R.string.choose_option)))
        }
    }

    /**
     * Shown from the share button while no certificate URL exists.
     */
    private fun onCertificateNotGenerated(view: View?) {
        Toast.makeText(requireContext(), R.string.certificate_not_generated, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sets the loading text and shows loading before calling generateCertificate, which hides it
     * again on either result.
     */
    private fun onDownloadCertificateClick(entity: Entity, view: View?) {
        // Loading starts before the request and is stopped in generateCertificate once it answers.
        requireBinding().entityCompletedView.certificateButton.setLoadingText(getString(R.string.generating_certificate))
        requireBinding().entityCompletedView.certificateButton.showLoading()
        generateCertificate(entity)
    }

    /**
     * Opens an already generated certificate without another request.
     */
    private fun onViewCertificateClick(certificatePath: String, view: View?) {
        openCertificate(certificatePath)
    }

}
