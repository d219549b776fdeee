/*
 * Shows one resource entity on a screen with a title, an HTML description, a button that opens the
 * resource in a viewer suited to its type, and a download button for video and PDF resources.
 * onViewCreated reads the resource id and parent learning path id from the arguments, asks
 * MainViewModel to load the entity and observes it with bindResource. bindResource fills the views
 * and, for downloadable types, calls fetchDownloadState to restore the button from a stored
 * download. Taps move the download button through idle, progress, paused and finished, while
 * downloadListener takes download events, drops any whose id differs from the view model's
 * download id, and updates the button and entity.
 */
package app.ixrarex

import androidx.core.os.bundleOf
import com.galmenia.cloudacademyapp.util.show
import utils.extractId
import utils.recordError
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.download.DownloadManager
import app.network.NetworkMonitor
import callbacks.ActivityCallbacks
import com.galmenia.cloudacademyapp.activities.webview.WebViewActivity
import com.galmenia.cloudacademyapp.downloads.model.base.Downloadable
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.downloads.model.entity.ResourceDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.ResourceContent
import com.galmenia.cloudacademyapp.models.enumerations.ResourceTypes
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.Metadata
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.resources.viewer.ResourceWebViewerActivity
import com.galmenia.cloudacademyapp.resources.viewer.ScormWebViewerActivity
import com.galmenia.cloudacademyapp.util.kotlin.pdf.PdfViewerActivity
import com.galmenia.cloudacademyapp.video.VideoPlayerActivity
import com.galmenia.cloudacademyapp.views.DownloadButtonProgress
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.qa.application.R
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import app.binding.ResourceFragmentBinding
import details.EntityDetailsLauncher
import details.ExtraKeys
import q6.ConfirmDialogBuilder
import encoding.UrlEncoder
import listeners.DownloadListener
import logging.Logger
import mainmodel.MainViewModel
import fentania.ToolbarFragment
import resourcemodel.ResourceRequest
import resourcemodel.ResourceViewModel
import theme.ThemeColors
import tracking.DownloadNavigator
import tracking.DownloadType
import utils.ViewUtils
import java.nio.charset.StandardCharsets

/**
 * setResource is an override whose caller supplies the URL and name that the download button uses.
 */
class ResourceFragment : ToolbarFragment(), ActivityCallbacks {

  /**
   * This class assigns it only in the FAKE branch of bindResource; being lateinit, reading it
   * before any assignment throws.
   */
  override lateinit var viewModel: ResourceViewModel
  /**
   * Created in onViewCreated, so the click handlers, dialogs and downloadListener callbacks that
   * read it must run after the view has been created.
   */
  lateinit var mainViewModel: MainViewModel

  /**
   * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
   * window.
   */
  private var _binding: ResourceFragmentBinding? = null
  private val binding get() = _binding!!

  /**
   * Set only by setResource; the download button handlers read it with !!, so setResource must run
   * before the button is tapped.
   */
  private var resourceUrl: String? = null
  private var resourceName: String? = null
  /**
   * Holds the first step of the bound resource, not the resource itself.
   */
  lateinit var currentEntity: Entity
  lateinit var resourceId: String
  /**
   * Run after a delete completes; fetchDownloadState sets it, and showDeleteConfirmationDialog
   * passes it to both delete paths.
   */
  var downloadableCallback: ((Downloadable?) -> Unit)? = null

  /**
   * Maps each button state to what a tap does: idle starts a download, in progress pauses, paused
   * resumes, and finished asks to delete. Pause and resume act on mainViewModel.downloadable(), so
   * when that is null only the button state changes.
   */
  private fun setupDownloadButton() {
    binding.downloadButton.setOnClickListener {
      when (binding.downloadButton.currState) {
        // Asks before downloading over cellular when only Wi-Fi downloads are allowed
        DownloadButtonProgress.State.IDLE ->
          if (PreferencesHelper.isWifiOnly && NetworkMonitor.isWifi != true)
            showDownloadConfirmationDialog()
          else
            startResourceDownload(resourceUrl!!, false)
        DownloadButtonProgress.State.INDETERMINATE, DownloadButtonProgress.State.DETERMINATE -> {
          mainViewModel.downloadable()?.pause()
          binding.downloadButton.setPaused()
        }
        DownloadButtonProgress.State.PAUSED -> {
          mainViewModel.downloadable()?.resume()
          binding.downloadButton.setDeterminate()
        }
        DownloadButtonProgress.State.FINISHED -> {
          showDeleteConfirmationDialog()
        }
        else -> {}
      }
    }
  }

  /**
   * Both choices start the download and differ only in the forceCellular flag, true for the first
   * and false for the second.
   */
  private fun showDownloadConfirmationDialog() {
    ConfirmDialogBuilder.getInstance()
      .createCellularDownloadDialog(
        requireContext(),
        { _, _ -> startResourceDownload(resourceUrl!!, true) },
        { _, _ -> startResourceDownload(resourceUrl!!, false) }
      )
      .show()
  }

  /**
   * Registers downloadListener before the download is handed off, so no early event is missed,
   * then stores a ResourceDownloadable built from the loaded entity and the URL. The entity must
   * already be loaded. A resource inside a learning path goes through startLearningPathDownload,
   * which takes no forceCellular flag.
   */
  fun startResourceDownload(resourceUrl: String, forceCellular: Boolean) {
    DownloadManager.addListener(downloadListener)
    mainViewModel.setDownloadable(ResourceDownloadable(mainViewModel.resourceEntity().value!!, resourceUrl))
    if (mainViewModel.parentLearningPathId() != null) {
      mainViewModel.startLearningPathDownload(requireContext())
    } else {
      mainViewModel.startDownload(requireContext(), forceCellular)
    }
  }

  /**
   * Remove deletes in one of two ways: for a resource in a learning path, NetworkService removes
   * this child from the group whose key is the learning path component's simple name, an
   * underscore and the path id (path 42 gives name_42); otherwise DownloadManager deletes by tag.
   * A failed child delete is only recorded in Crashlytics, and the callback does not run.
   */
  private fun showDeleteConfirmationDialog() {
    ConfirmDialogBuilder.getInstance()
      .createDialog(
        requireContext(),
        getString(R.string.completed_dialog_title),
        getString(R.string.completed_dialog_msg),
        R.drawable.ic_delete_grey,
        Pair(
          getString(R.string.remove),
          DialogInterface.OnClickListener { _, _ ->
            if (mainViewModel.parentLearningPathId() != null) {
              NetworkService.getInstance()
                .deleteChildDownloadable(
                  StripeType.LEARNING_PATH.downloaderComponent.simpleName + "_" + mainViewModel.parentLearningPathId(),
                  mainViewModel.resourceEntity().value?.downloadableTag ?: ""
                ).subscribe(
                  {
                    downloadableCallback?.invoke(it)
                  },
                  {
                    FirebaseCrashlytics.getInstance().recordError(it, ResourceFragment::class.java.simpleName, "Error in showDownloadConfirmationDialog - cancel - ${mainViewModel.resourceEntity().value?.downloadableTag}, lpId: ${mainViewModel.parentLearningPathId()}")
                  }
                )
            } else {
              // Uses the tag of the current downloadable when one is set, and otherwise falls back
              // to the loaded entity's downloadableTag.
              mainViewModel.downloadable()?.run {
                DownloadManager.deleteDownloadableByTag(this.tag, downloadableCallback)
              } ?: run {
                DownloadManager.deleteDownloadableByTag(mainViewModel.resourceEntity().value!!.downloadableTag, downloadableCallback)
              }
            }
          }
        ),
        Pair(
          getString(R.string.dialog_course_update_content_go_back),
          DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
          }
        )
      )
      .show()
  }

  /**
   * Every callback first compares the event's id with mainViewModel.downloadId(), so events for
   * other downloads sharing DownloadManager are ignored. It is registered in startResourceDownload
   * and in fetchDownloadState for queued, running or paused downloads.
   */
  val downloadListener = object : DownloadListener("resource") {
    // A getter rather than a stored value, so each call reads the binding of the current view
    // rather than that of an earlier one.
    private val downloadButton get() = binding.downloadButton

    override fun onAdded(download: Download) {
      if (mainViewModel.downloadId() == download.id) {
        super.onAdded(download)
        downloadButton.setIndeterminate()
      }
    }

    // Updates the entity's download data before the base class handles the event, then moves the
    // button to the download's progress.
    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
      if (mainViewModel.downloadId() == download.id) {
        mainViewModel.resourceEntity().value?.updateDownloadData(download)
        super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond)
        downloadButton.setCurrentProgress(download.progress)
      }
    }

    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
      if (mainViewModel.downloadId() == download.id) {
        super.onStarted(download, downloadBlocks, totalBlocks)
        downloadButton.setDeterminate()
      }
    }

    override fun onCompleted(download: Download) {
      // isAdded is also checked because requireActivity throws once the fragment is detached. The
      // id taken from the download tag goes to DownloadNavigator before the entity is refreshed
      // and the snackbar is shown.
      if (mainViewModel.downloadId() == download.id && isAdded) {
        DownloadNavigator.onDownloadCompleted(requireActivity(), download.tag?.extractId(), DownloadType.RESOURCE)
        mainViewModel.resourceEntity().value?.updateDownloadData(download)
        showDownloadCompletedSnackbar()
      }
    }

    // Deleted and cancelled downloads both return the button to idle, so the next tap starts a new
    // download.
    override fun onDeleted(download: Download) {
      if (mainViewModel.downloadId() == download.id) {
        super.onDeleted(download)
        downloadButton.setIdle()
      }
    }

    override fun onCancelled(download: Download) {
      if (mainViewModel.downloadId() == download.id) {
        super.onCancelled(download)
        downloadButton.setIdle()
      }
    }

    // Saves the group downloadable returned by updateGroupDownloadable only for a standalone
    // resource; inside a learning path, or when the update returns null, nothing is saved. The
    // button is left alone here because the tap handler already set it.
    override fun onPaused(download: Download) {
      if (mainViewModel.downloadId() == download.id) {
        mainViewModel.resourceEntity().value?.updateDownloadData(download)
        DownloadManager.updateGroupDownloadable(requireContext(), mainViewModel.downloadable(), download)?.let {
          if (mainViewModel.parentLearningPathId() == null) {
            DownloadManager.saveDownloadable(it)
          }
        }
      }
    }

    // Same steps as onPaused, applied to a resumed download.
    override fun onResumed(download: Download) {
      if (mainViewModel.downloadId() == download.id) {
        mainViewModel.resourceEntity().value?.updateDownloadData(download)
        DownloadManager.updateGroupDownloadable(requireContext(), mainViewModel.downloadable(), download)?.let {
          if (mainViewModel.parentLearningPathId() == null) {
            DownloadManager.saveDownloadable(it)
          }
        }
      }
    }

    // Resets the button, then shows the generic error only while the activity exists and is not
    // finishing, so no snackbar is made on a closing window.
    override fun onError(download: Download, error: Error, throwable: Throwable?) {
      if (mainViewModel.downloadId() == download.id) {
        downloadButton.setIdle()
        Logger.d(throwable)
        activity?.let {
          if (!it.isFinishing) {
            Snackbar
              .make(requireActivity().findViewById(android.R.id.content), R.string.generic_error, Snackbar.LENGTH_LONG)
              .show()
          }
        }
      }
    }
  }

  /**
   * Reads binding, so it must be called while the view exists.
   */
  override fun setResource(resourceUrl: String, resourceName: String) {
    this.resourceUrl = resourceUrl
    this.resourceName = resourceName
    binding.downloadButton.show()
  }

  /**
   * A SCORM resource always opens in ScormWebViewerActivity with the entity id, first-step id and
   * active session id, whatever type says. Otherwise, VIDEO opens the video player, PDF opens the
   * PDF viewer for a result under request code 180, and any other type opens
   * ResourceWebViewerActivity with the metadata type, which is empty when the metadata is missing.
   * An empty steps list makes first() throw.
   */
  fun openResource(entityResource: Entity, handle: String, fileName: String, type: ResourceTypes, activity: Activity) {
    val firstStep = entityResource.steps?.first()
    if (entityResource.resourceType == ResourceContent.SCORM.resTypeField) {
      ScormWebViewerActivity.launch(
        activity,
        entityResource.title!!,
        entityResource.compoundId!!.entityId!!,
        firstStep?.compoundId!!.entityId!!,
        entityResource.session?.activeSessionId?.toString()
      )
    } else {
      when (type) {
        ResourceTypes.VIDEO -> {
          startActivity(
            Intent(activity, VideoPlayerActivity::class.java).apply {
              putExtras(
                bundleOf(
                  "extra-parent-id" to entityResource.compoundId?.entityId,
                  "extra-child-id" to firstStep!!.compoundId?.entityId,
                  "entity-type" to entityResource.compoundId?.entityType
                )
              )
              // Closes the activities above an existing VideoPlayerActivity in the task instead of
              // stacking another copy over them.
              addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
          )
        }
        ResourceTypes.PDF -> {
          startActivityForResult(
            Intent(activity, PdfViewerActivity::class.java).apply {
              putExtras(
                bundleOf(
                  "file_name" to fileName,
                  "entity_id" to mainViewModel.resourceEntity().value?.compoundId?.entityId,
                  "resource_handle" to handle
                )
              )
            },
            180
          )
        }
        else -> {
          ResourceWebViewerActivity.launch(
            handle,
            mainViewModel.resourceEntity().value?.compoundId?.entityId!!,
            fileName,
            entityResource.resourceMetadata?.type ?: "",
            activity
          )
        }
      }
    }
  }

  /**
   * Acts only for a resource opened from a learning path. It returns RESULT_OK with the activity's
   * own intent, adding the entity's compound id under ExtraKeys' key when the entity is loaded,
   * then finishes.
   */
  fun finishWithResult() {
    if (mainViewModel.parentLearningPathId() != null) {
      activity?.setResult(Activity.RESULT_OK, activity?.intent?.apply {
          mainViewModel.resourceEntity().value?.compoundId?.let {
            putExtra(ExtraKeys.getCompoundIdKey(), it)
        }
      })
      activity?.finish()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // attachToParent is false because the fragment manager adds the returned root to the
    // container.
    _binding = ResourceFragmentBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroy() {
    super.onDestroy()
    DownloadManager.removeListener(downloadListener)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The listener reads the binding; it is added again when the view binds a running download.
    DownloadManager.removeListener(downloadListener)
    _binding = null
  }

  /**
   * Only request code 180, used by the PDF viewer launch in openResource, is handled. A cancelled
   * result shows an error snackbar; any other code or result is ignored.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      180 -> {
        if (resultCode == Activity.RESULT_CANCELED) {
          Snackbar
            .make(requireActivity().findViewById(android.R.id.content), R.string.error_resource, Snackbar.LENGTH_LONG)
            .show()
        }
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    activity?.window?.apply {
      // Tints the status bar with the theme's primary color each time the view is created.
      statusBarColor = ViewUtils.parseColor(
        ThemeColors.getInstance(requireContext())
          .getPrimaryColor()
      )
        .toArgb()
    }
    binding.backButton.setOnClickListener { requireActivity().onBackPressed() }

    // Scoped to this fragment rather than the activity, so sibling fragments do not share it.
    mainViewModel = ViewModelProvider(this@ResourceFragment)[MainViewModel::class.java]

    // arguments must be non-null and must hold resource_id. getInt returns 0 for a missing
    // parent_lp_id, and like any value not above 0 that stores null; a value of 12 stores 12.
    resourceId = arguments?.getString("resource_id")!!.also {
      val lpId = arguments?.getInt("parent_lp_id")!!
      mainViewModel.setParentLearningPathId(if (lpId > 0) lpId else null)
      mainViewModel.loadResource(it, NetworkMonitor.isNetworkAvailable)
    }

    // Runs bindResource for each emitted entity while the view exists, so a reload rebinds
    // everything and repeats fetchDownloadState.
    mainViewModel.resourceEntity().observe(viewLifecycleOwner, this::bindResource)

    // The enabled flag is fixed at registration, so the back press is taken over only when a
    // learning path id was already set. It is tied to the view lifecycle, so it is dropped with
    // the view.
    activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, enabled = mainViewModel.parentLearningPathId() != null) {
      finishWithResult()
    }

    setupDownloadButton()
  }

  fun buildUrlWithParams(request: WebResourceRequest): String {
    val params = request.url.queryParameterNames
    var url = request.url.scheme + "://" + request.url.authority + request.url.path
    if (params.isNotEmpty()) {
      params.map {
        val param = request.url.getQueryParameters(it)
        "$it=${UrlEncoder.encodeQueryComponent(param.first().toString(), true)}"
      }.takeIf { it.isNotEmpty() }?.let {
        url += "?" + TextUtils.join("&", it)
      }
    }
    return url
  }

  /**
   * Restores the download button from an existing download of the resource;
   * without one, falls back to [startDownload].
   */
  fun fetchDownloadState(metadata: Metadata, handle: String, entityId: String) {
    // The entity must be loaded; its downloadableTag is the key for both the stored downloadable
    // lookup and the Fetch download match below.
    mainViewModel.resourceEntity().value!!.run {
      // After a delete, the button returns to idle, and the cached user entity detail for this
      // resource is removed so the next read is fresh. startDownload is then called the same way
      // as when no download exists.
      downloadableCallback = {
        binding.downloadButton.setIdle()
        NetworkService.getInstance().removeFromCache("userEntityDetail-" + StripeType.RESOURCE.extendedName + "-" + entityId)
        startDownload(
          requireActivity(),
          ResourceRequest(
            requireActivity().application,
            handle,
            entityId,
            false
          ),
          metadata.name!!
        )
      }
      NetworkService.getInstance().searchDownloadable(this@run.downloadableTag, true, false)
        .onErrorReturn {
          // Recording the error and returning INVALID sends a failed lookup down the same
          // startDownload path as a missing download, not to the error handler.
          FirebaseCrashlytics.getInstance().recordError(it, ResourceFragment::class.java.simpleName, "Error in retrieveDownload - ${this@run.downloadableTag}")
          GroupEntityDownloadable.INVALID
        }
        .subscribe(
          { download ->
            if (download?.isValid == true) {
              binding.downloadButton.run {
                this.show()
              }
              // Takes the first request's id for now; a matching Fetch download found below
              // replaces it with its own request id.
              mainViewModel.setDownloadId(download.requests.first().first)
              DownloadManager.fetchInstance.getDownloads { downloads: List<Download> ->
                downloads
                  .firstOrNull {
                    // A download matches when either its downloadable_tag or its
                    // downloadable_child_tag extra equals the tag, so both standalone and
                    // group-child downloads are found; only the first match is used.
                    it.extras.map["downloadable_tag"] == this@run.downloadableTag
                        || it.extras.map["downloadable_child_tag"] == this@run.downloadableTag
                  }
                  ?.let { download ->
                    mainViewModel.setDownloadId(download.request.id)
                    // Only queued, running and paused downloads register the listener again and
                    // show their progress. A completed download just shows finished, and any other
                    // status leaves the button idle.
                    when (download.status) {
                      Status.DOWNLOADING, Status.QUEUED -> {
                        DownloadManager.addListener(downloadListener)
                        binding.downloadButton.setDeterminate()
                        binding.downloadButton.setCurrentProgress(download.progress)
                      }
                      Status.PAUSED -> {
                        DownloadManager.addListener(downloadListener)
                        binding.downloadButton.setPaused()
                        binding.downloadButton.setCurrentProgress(download.progress)
                      }
                      Status.COMPLETED -> {
                        binding.downloadButton.setFinish()
                      }
                      // A failed or cancelled download is started again by a tap.
                      else -> {
                        binding.downloadButton.setIdle()
                      }
                    }
                  }
                  ?: run {
                    // A valid stored downloadable with no matching Fetch download falls back to
                    // startDownload, like the case with no downloadable.
                    startDownload(
                      requireActivity(),
                      ResourceRequest(
                        requireActivity().application,
                        handle,
                        entityId,
                        false
                      ),
                      metadata.name!!
                    )
                  }
              }
            } else {
              startDownload(
                requireActivity(),
                ResourceRequest(
                  requireActivity().application,
                  handle,
                  entityId,
                  false
                ),
                metadata.name!!
              )
            }
          },
          {
            // Errors that reach the subscriber also fall back to startDownload, and are logged
            // after it runs.
            startDownload(
              requireActivity(),
              ResourceRequest(
                requireActivity().application,
                handle,
                entityId,
                false
              ),
              metadata.name!!
            )
            Logger.d(it)
          }
        )
    }
  }

  /**
   * Takes display data from the first step. The step's metadata type and handle and the resource's
   * entity id are read with !!, so a resource lacking any of them throws before any view changes.
   */
  fun bindResource(resource: Entity) {
    val firstStep = resource.steps?.first()
    val resourceType = firstStep?.resourceMetadata?.type!!
    val resourceName = firstStep.resourceMetadata?.name
    val resourceHandle = firstStep.resourceHandle!!
    val resourceEntityId = resource.compoundId?.entityId!!

    currentEntity = firstStep

    binding.resourceExpandedTitle.text = resource.title

    loadDescription(
      resource.description ?: resource.shortDescription,
      resource.title
    )

    // Label choice: SCORM resources read learning; otherwise the type's label is used, or, when
    // that label is empty, the upper-cased last dot-separated part of the step's metadata name, so
    // report.final.pdf gives PDF. The label fills the view_resource format string.
    ResourceTypes.getResourceType(resourceType).let {
      if (it != ResourceTypes.FAKE) {
        val buttonLabel: String =
          if (resource.resourceType == ResourceContent.SCORM.resTypeField)
            "learning"
          else
            if (it.label.isNotEmpty())
              it.label
            else
              resourceName!!.split(".").last().uppercase(java.util.Locale.getDefault())
        getString(R.string.view_resource).format(buttonLabel).also {
          binding.viewResourceButton.text = it
          binding.viewResourceButton.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_forward)
        }
      } else {
        binding.viewResourceButton.visibility = View.GONE
        // Builds the ResourceViewModel with an empty handle, the fragment's resourceId and true as
        // the last argument.
        viewModel = ViewModelProvider(
          this,
          ResourceRequest(
            requireActivity().application,
            "",
            resourceId,
            true
          )
        )[ResourceViewModel::class.java]
      }
    }
    // Enabled and given a click handler in every case, including the hidden FAKE case.
    binding.viewResourceButton.isEnabled = true
    binding.viewResourceButton.setOnClickListener {
      // Access is checked on each tap, not at bind. Only a permission whose canAccess is true
      // opens the resource; a missing permission sends the action required and the paywall flag to
      // the permission-required screen.
      resource.permission.takeIf { it?.canAccess == true }?.let {
        openResource(resource, resourceHandle, resourceName!!, ResourceTypes.getResourceType(resourceType), requireActivity())
      } ?: run {
        EntityDetailsLauncher.launchPermissionRequired(
          requireContext(),
          resource.permission?.actionRequired,
          resource.isPaywallProtected
        )
      }
    }
    // Only VIDEO and PDF resources look up a stored download.
    if (listOf(ResourceTypes.VIDEO, ResourceTypes.PDF).contains(ResourceTypes.getResourceType(resourceType))) {
      fetchDownloadState(firstStep.resourceMetadata!!, resourceHandle, resourceEntityId)
    }
  }

  /**
   * Shows the description inside a viewport-scaled page; protocol-relative
   * sources are loaded over https and web links open in [WebViewActivity].
   */
  private fun loadDescription(htmlDescription: String?, resourceTitle: String?) {
    with(binding.resourceContentDescription) {
      this.show()
      setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.neutral025))
      isVerticalScrollBarEnabled = false
      isHorizontalScrollBarEnabled = false
      settings.run {
        useWideViewPort = true
      }
      overScrollMode = WebView.OVER_SCROLL_NEVER
      webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String) {
          // The progress layout is hidden when the description page finishes loading, not when the
          // entity is bound.
          binding.progressLayout.visibility = View.GONE
          super.onPageFinished(view, url)
        }

        // Returning false lets the WebView handle non-web links itself. A web link opens in
        // WebViewActivity, titled with the resource title or else the URL, and true keeps the
        // description view from navigating. Links with query parameters are first rebuilt by
        // buildUrlWithParams.
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
          val url = request?.url?.toString()
          if (request == null || url == null || !ViewUtils.isWebLink(url))
            return false
          else
            WebViewActivity.Companion.launchWithURL(
              if (request.url.queryParameterNames.isNotEmpty())
                buildUrlWithParams(request)
              else
                request.url.toString(),
              resourceTitle ?: request.url.toString(),
              requireActivity())
          return true
        }
      }
      // With a null base URL, protocol-relative sources have no scheme to resolve against, which
      // is why they are rewritten to https. A null description is formatted as the text null.
      loadDataWithBaseURL(
        null,
        String.format(
          "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=0.9, maximum-scale=3, user-scalable=yes\"></head><body>%s</body></html>",
          htmlDescription?.replace("src=\"//", "src=\"https://")
        ),
        ResourceTypes.WEB.rawMimeType.first(),
        StandardCharsets.UTF_8.name(),
        null
      )
    }
  }

  /**
   * Open reuses the view button's click handler, so the same access check applies. The download
   * button is set to finished after the snackbar is shown.
   */
  fun showDownloadCompletedSnackbar() {
    Snackbar
      .make(requireActivity().findViewById(android.R.id.content), R.string.download_completed, Snackbar.LENGTH_LONG)
      .setAction(R.string.open) {
        binding.viewResourceButton.callOnClick()
      }
      .show()
    binding.downloadButton.setFinish()
  }

  companion object
}
