/*
 * Lists the user's downloads in a grid and keeps each download's progress and status in step with
 * WorkManager. It also drives a toolbar action button and a synch progress banner. Each new
 * downloads list from the view model gets a fresh adapter. Work-info updates change single
 * downloads in place, save them, and post them through updatedDownload so that only that row
 * redraws. Both paths refresh the toolbar button and the activity's download icon; the icon's
 * average progress counts only groups between 1 and 99 percent, and is 0 when there are none.
 */
package app.downloads.ui2

import com.galmenia.cloudacademyapp.util.showIf
import com.galmenia.cloudacademyapp.util.gone
import com.galmenia.cloudacademyapp.util.show
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.download.DownloadManager
import app.download.DownloadViewModel
import app.downloads.ui.DownloadsAdapter
import com.galmenia.cloudacademyapp.activities.AuthMenuActivity
import app.binding.DownloadFragmentBinding
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.QuizDownloadable
import com.galmenia.cloudacademyapp.synchronizer.services.SynchDataService
import com.galmenia.cloudacademyapp.synchronizer.workers.QuizDownloadWorker
import com.google.android.material.snackbar.Snackbar
import com.qa.application.R
import com.tonyodev.fetch2.Status
import synch.SynchStatus
import utils.ViewUtils
import q6.ConfirmDialogBuilder
import fentania.ToolbarFragment
import logging.Logger

class DownloadsFragment : ToolbarFragment() {

  /**
   * Set in onCreateView and cleared in onDestroyView, so the fragment holds no view after it is
   * destroyed.
   */
  private var binding: DownloadFragmentBinding? = null
  lateinit var viewModel: DownloadViewModel
  lateinit var recyclerItemAnimator: SimpleItemAnimator

  /**
   * Throws NullPointerException when called before onCreateView or after onDestroyView.
   */
  private fun requireBinding(): DownloadFragmentBinding = binding!!

  // Callbacks
  private fun onResumeAllClicked(view: View) = DownloadManager.resumeAllDownloads()

  private fun onPauseAllClicked(view: View) = DownloadManager.pauseAllDownloads()

  private fun onDownloadWorkChanged(list: List<WorkInfo>) {
    list.forEach { workInfo ->
      viewModel.downloads.value?.firstOrNull {
        // A download matches when its tag key equals the work's first tag that is neither the
        // QuizDownloadable simple name nor the worker class name. first throws if the work has no
        // such tag, and work that matches no download is skipped.
        ViewUtils.tagKey(it.tag) ==
            workInfo.tags.first { it != QuizDownloadable::class.java.simpleName && it != QuizDownloadWorker::class.java.name }
      }?.also { download ->
        // Update the download Values
        download.progress =
          if (workInfo.state == WorkInfo.State.SUCCEEDED) 100 else
            workInfo.progress.getInt("progress", 0)
        // Work that waits is QUEUED and work that failed or was cancelled says so; otherwise the
        // status follows progress: 100 is COMPLETED, 0 to 99 is DOWNLOADING, and anything else,
        // such as a negative value, is NONE.
        download.status =
          when (workInfo.state) {
            // WorkInfo progress data is only reported while work runs, which is why SUCCEEDED is
            // forced to 100 above rather than read from progress.
            WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> Status.QUEUED
            WorkInfo.State.FAILED -> Status.FAILED
            WorkInfo.State.CANCELLED -> Status.CANCELLED
            else -> when (download.progress) {
              100 -> Status.COMPLETED
              in 0..99 -> Status.DOWNLOADING
              else -> Status.NONE
            }
          }
        // Posts the position and download pair; the updatedDownload observer uses the position to
        // redraw only that row.
        viewModel.updatedDownload.value =
          viewModel.downloads.value?.indexOf(download)!! to download

        // Persists the progress and status just derived.
        DownloadManager.saveDownloadable(download)
      }
    }
  }

  /**
   * Uses the first RUNNING work that carries progress data; other entries in the list are ignored.
   */
  private fun onSynchProgressChanged(list: List<WorkInfo>) {
    val request = list
      .firstOrNull { it.progress.keyValueMap.isNotEmpty() && it.state == WorkInfo.State.RUNNING }
      ?.progress
    // Banner visibility is refreshed on every change, even when no running work reports progress.
    updateSynchBanner()
    request?.also {
      Logger.d("Received Progress from worker: %s", it)

      val maxProgress = it.getInt("max_progress", -1)
      val currentProgress = it.getInt("current_progress", -1)
      // The bar stays indeterminate until both values are positive, since the defaults of -1 mean
      // that no value was reported.
      if (maxProgress > 0 && currentProgress > 0) {
        requireBinding().synchProgressBar
          .also { bar -> bar.isIndeterminate = false }
          .apply {
            max = maxProgress
            progress = currentProgress

            // Integer percentage, for example 37 of 120 gives 3700 / 120 = 30%.
            val displayValue: Int = currentProgress * 100 / maxProgress
            requireBinding().synchPercentage
              .apply { text = "$displayValue%" }
          }
      }

      // Removes finished work records from WorkManager on every progress update that carries data.
      WorkManager.getInstance(requireContext()).pruneWork()
    }
  }

  /**
   * Informational only: the single OK button just dismisses the dialog.
   */
  private fun onSynchBannerClicked(view: View) = ConfirmDialogBuilder
    .getInstance()
    .createDialog(requireContext(),
      getString(R.string.synch_in_progress_title),
      getString(R.string.synch_in_progress_msg),
      positiveButton = getString(android.R.string.ok) to DialogInterface.OnClickListener { dlg, _ -> dlg.dismiss() }
    ).show()

  /**
   * The dialog receives a callback that reloads downloads after deletion.
   */
  private fun onDeleteAllClicked(view: View) = ConfirmDialogBuilder
    .getInstance()
    .buildDeleteAllDialog(requireContext(), requireView(), { viewModel.loadDownloads() })
    .show()

  /**
   * A downloading group is paused and any other status is resumed, then only that row is redrawn.
   */
  fun createPauseResumeAction(): (Int, GroupEntityDownloadable) -> Unit = { position, download ->
    with(download) {
      if (groupStatus == Status.DOWNLOADING) pause() else resume()
      requireBinding().downloadsList.adapter?.notifyItemChanged(position)
    }
  }


  /**
   * The row removal is announced to the adapter before the view model removes the download.
   */
  fun createRemoveAction(): (Int, GroupEntityDownloadable) -> Unit = { position, download ->
    requireBinding().downloadsList.adapter?.notifyItemRemoved(
      position)
    viewModel.removeDownload(download)
    Snackbar.make(requireView(), R.string.download_removed, Snackbar.LENGTH_SHORT).show()
  }

  /**
   * The getter builds a new lambda on each access; the position is ignored.
   */
  val retryAction: (Int, GroupEntityDownloadable) -> Unit
    get() = { _, download -> download.retry() }

  // Methods
  fun computeAverageProgress(downloads: List<GroupEntityDownloadable>) =
    downloads.filter { it.groupProgress in 1..99 }
      .takeIf { it.isNotEmpty() }
      ?.let { it.sumOf { download -> download.groupProgress } / it.size } ?: 0

  /**
   * Precedence is FAILED, then QUEUED, then DOWNLOADING, then PAUSED only when every unfinished
   * group is paused. For example, [COMPLETED, PAUSED] gives PAUSED, and an all-COMPLETED or empty
   * list gives NONE.
   */
  fun computeGroupStatus(downloads: List<GroupEntityDownloadable>) =
    downloads.filter { it.groupStatus != Status.COMPLETED }.run {
      when {
        downloads.any { download -> download.groupStatus == Status.FAILED } -> Status.FAILED

        downloads.any { download -> download.groupStatus == Status.QUEUED } -> Status.QUEUED

        downloads.any { download -> download.groupStatus == Status.DOWNLOADING } -> Status.DOWNLOADING

        isNotEmpty() && all { download -> download.groupStatus == Status.PAUSED } -> Status.PAUSED

        else -> Status.NONE
      }
    }


  fun observeDownloads() {
    viewModel.workInfos.observe(viewLifecycleOwner, { list -> onDownloadWorkChanged(list) })
  }

  fun updateSynchBanner() {
    // When no synch runs, the bar is reset to indeterminate at zero before hiding, so the next
    // synch starts from a clean bar.
    when (SynchStatus.getInstance().isSynchInProgress(requireContext())) {
      true -> requireBinding().synchProgressBanner.show()
      false -> {
        requireBinding().synchProgressBar
          .also { it.isIndeterminate = true }.progress = 0

        requireBinding().synchProgressBanner.gone()
      }
    }
  }

  fun setupSynchBanner() {
    with(requireBinding().synchProgressBanner) {
      setOnClickListener { view -> onSynchBannerClicked(view) }
    }

    // Observes the unique work named after SynchDataService's simple name.
    WorkManager.getInstance(requireContext())
      .getWorkInfosForUniqueWorkLiveData(SynchDataService::class.java.simpleName)
      .observe(viewLifecycleOwner, { request -> onSynchProgressChanged(request) })

  }

  /**
   * Failed groups are left out of every decision below. The button shows if any other group
   * exists, and it is enabled unless all of them are queued.
   */
  fun updateActionButton(downloads: List<GroupEntityDownloadable>) {
    val isVisible =
      downloads.filter { it.groupStatus != Status.FAILED }.takeIf { it.isNotEmpty() } != null
    requireBinding().toolbarButton.showIf(isVisible)

    requireBinding().toolbarButton.apply {
      isEnabled = downloads.filter { it.groupStatus != Status.FAILED }
        .any { it.groupStatus != Status.QUEUED }
    }

    when {
      // all() is true on an empty list, so with no non-failed groups the hidden button is still
      // set to delete all. The completed check runs before the downloading check.
      downloads.filter { it.groupStatus != Status.FAILED }
        .all { it.groupStatus == Status.COMPLETED } -> {

        requireBinding().toolbarButton.apply {
          icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_delete_grey)
        }.also {
          requireBinding().toolbarButton.text =
            getString(R.string.delete_all)
          requireBinding().toolbarButton.setOnClickListener { view -> onDeleteAllClicked(view) }
        }
      }
      downloads.filter { it.groupStatus != Status.FAILED }
        .any { it.groupStatus == Status.DOWNLOADING } -> {
        requireBinding().toolbarButton.apply {
          icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_pause)
        }.also {
          requireBinding().toolbarButton.text = getString(R.string.pause_all)
          requireBinding().toolbarButton.setOnClickListener { view -> onPauseAllClicked(view) }

          // The whole list is redrawn so every row reflects the new group state.
          requireBinding().downloadsList.adapter?.notifyDataSetChanged()
        }
      }
      else -> downloads.filter { it.groupStatus != Status.FAILED }
        .filter { it.groupStatus != Status.COMPLETED }
        .all { it.groupStatus == Status.PAUSED }.takeIf { it }
        ?.let {
          // Reached only when every unfinished non-failed group is paused; any other mix leaves
          // the button's previous icon, text and listener in place.
          requireBinding().toolbarButton.apply {
            icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_play)
          }.also {
            requireBinding().toolbarButton.text = getString(R.string.resume_all)
            requireBinding().toolbarButton.setOnClickListener { view -> onResumeAllClicked(view) }

            requireBinding().downloadsList.adapter?.notifyDataSetChanged()
          }
        }
    }
  }


  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    // Inflated without attaching, since the fragment manager adds the returned root itself.
    binding = DownloadFragmentBinding.inflate(inflater, container, false)
    return binding!!.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    binding = null
  }

  override fun onResume() {
    super.onResume()
    // The icon is computed from whatever downloads holds right after this call; the downloads
    // observer refreshes it again when the list changes.
    viewModel.loadDownloads()
    viewModel.downloads.value?.also {
      (baseActivity as? AuthMenuActivity)?.updateDownloadIcon(
        computeGroupStatus(it),
        computeAverageProgress(it))
    }
    updateSynchBanner()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // Must be assigned before the observers below and before onResume reads it.
    viewModel = ViewModelProviders.of(this).get(DownloadViewModel::class.java)
    setupSynchBanner()
    observeDownloads()

    // Three columns on tablets, one otherwise.
    requireBinding().downloadsList.layoutManager =
      if (baseActivity?.isTablet() == true)
        GridLayoutManager(requireContext(), 3)
      else
        GridLayoutManager(requireContext(), 1)

    // The cast requires the list's default SimpleItemAnimator. Change animations are turned off so
    // that frequent notifyItemChanged calls from progress updates redraw without the change
    // cross-fade.
    recyclerItemAnimator = (requireBinding().downloadsList.itemAnimator as SimpleItemAnimator).apply {
      supportsChangeAnimations = false
    }

    // Each new list replaces the adapter rather than updating the existing one.
    viewModel.downloads.observe(viewLifecycleOwner, { downloadList ->
      requireBinding().downloadsList.showIf(downloadList.isNotEmpty())
      requireBinding().emptyView.showIf(downloadList.isEmpty())

      requireBinding().downloadsList.adapter =
        DownloadsAdapter(downloadList,
          createRemoveAction(),
          createPauseResumeAction(),
          retryAction
        )
      updateActionButton(downloadList)
      (baseActivity as? AuthMenuActivity)?.updateDownloadIcon(
        computeGroupStatus(downloadList),
        computeAverageProgress(downloadList)
      )
    })

    // Only the position from the pair is used.
    viewModel.updatedDownload.observe(viewLifecycleOwner, { (position, _) ->
      requireBinding().downloadsList.adapter?.notifyItemChanged(position)
      // downloads.value is non-null here because updatedDownload is only posted from a download
      // found in that list.
      with(viewModel.downloads.value!!) {
        updateActionButton(this)
        (baseActivity as? AuthMenuActivity)?.updateDownloadIcon(
          computeGroupStatus(this),
          computeAverageProgress(this)
        )
      }
    })

  }


}
