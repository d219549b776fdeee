/*
 * Shows one learning entity in a collapsing header above a tabbed pager. onCreate reads the id,
 * title, learning path id and redirect flag from the intent extras, builds the header, tabs and
 * pull-to-refresh, and asks the presenter from the subclass to load the entity. Each entity the
 * presenter emits is stored in the entity field and passed to bindEntity, which fills the header,
 * start button, bookmark icon and feedback buttons, and may call redirectToEntity once. The
 * download button is wired up in onPrepareOptionsMenu. createAdapter runs before createPresenter,
 * so the adapter cannot rely on the presenter while it is built.
 */
package com.galmenia.cloudacademyapp.activities

import com.galmenia.cloudacademyapp.util.showIf
import com.galmenia.cloudacademyapp.util.gone
import com.galmenia.cloudacademyapp.util.show
import adapters.EntityPagerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import auth.AuthIntentFactory
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.galmenia.cloudacademyapp.downloads.model.base.GroupEntityDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.EntityPalette
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.views.DownloadButtonProgress
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.qa.application.R
import com.tonyodev.fetch2.Status
import app.binding.ActivityEntityViewPagerBinding
import q6.ConfirmDialogBuilder
import navigation.EntityOpener
import navigation.ExtraKeys
import app.network.NetworkMonitor
import presenter.EntityPresenter
import tracking.DownloadNavigator
import utils.DurationFormatter
import utils.ThemeHelper
import utils.ViewUtils

/**
 * Acts as its own ViewPager page listener, so page changes drive screen tracking and the pager's
 * scroll state turns pull-to-refresh on and off.
 */
abstract class EntityViewPagerActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    /**
     * Inflated in onCreate; reading it before onCreate throws an uninitialized-property exception.
     */
    lateinit var activityEntityViewPagerBinding: ActivityEntityViewPagerBinding
    private var entityTitle: String = ""
    private var sectionTitle: String? = null
    /**
     * Falls back to an empty string when the extra is missing, so it is never null after onCreate;
     * the entityId!! calls in the refresh listener and the first load rely on that.
     */
    var entityId: String? = null
        private set
    /**
     * Non-null only when the "lp_id" extra was passed; it picks the learning path status bar
     * colour and makes back navigation return a result.
     */
    var lpId: String? = null
        private set
    /**
     * Cleared after the first redirect in bindEntity, so later emissions such as a pull-to-refresh
     * do not redirect again, and isAccessRestricted turns false from then on.
     */
    private var needsRedirect = false
    abstract val stripeType: StripeType
    /**
     * Only learning paths and courses can show the locked screen.
     */
    private var stripeTypes: List<StripeType> = listOf(StripeType.LEARNING_PATH, StripeType.COURSE)
    private var palette: EntityPalette? = null

    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    lateinit var adapter: EntityPagerAdapter

    /**
     * Stays null if createPresenter returns null; every use goes through ?., so the screen then
     * never loads.
     */
    var presenter: EntityPresenter? = null
        private set

    /**
     * Holds the last non-null entity emitted by the presenter; the download, bookmark and back
     * handlers read it.
     */
    var entity: Entity? = null
        private set

    abstract fun createPresenter(): EntityPresenter?
    abstract fun createAdapter(fm: FragmentManager, context: Context): EntityPagerAdapter

    /**
     * Subclasses can override this to keep the start button hidden whatever the entity's progress.
     */
    open fun isStartEnabled() = startEnabled
    /**
     * Both buttons are enabled first, then any stored feedback marks one as selected; with no
     * interactions or no feedback, both stay enabled and neither is highlighted.
     */
    fun bindFeedbackButtons(entity: Entity) {
        activityEntityViewPagerBinding.lpNegativeFeedbackButton.isEnabled = true
        activityEntityViewPagerBinding.lpPositiveFeedbackButton.isEnabled = true

        entity.interactions?.run {
            if (this.feedback?.isPositive == false) {
                setSelectedFeedbackButton(activityEntityViewPagerBinding.lpNegativeFeedbackButton, activityEntityViewPagerBinding.lpPositiveFeedbackButton)
            }

            if (this.feedback?.isPositive == true) {
                setSelectedFeedbackButton(activityEntityViewPagerBinding.lpPositiveFeedbackButton, activityEntityViewPagerBinding.lpNegativeFeedbackButton)
            }
        }

        // For this button the id check gives true, so the rating dialog opens even for anonymous
        // users, while feedback is sent and the selection changed only for signed-in users; the
        // entity sent is the parameter captured at bind time.
        activityEntityViewPagerBinding.lpPositiveFeedbackButton.setOnClickListener { view: View ->
            val positive = view.id == R.id.lpPositiveFeedbackButton
            if (positive) {
                showPlayStoreRatingDialog()
            }
            if (!PreferencesHelper.isUserAnonymous) {
                presenter?.sendFeedback(this, entity, positive)
                if (positive) {
                    activityEntityViewPagerBinding.lpPositiveFeedbackButton.let { positiveButton ->
                        activityEntityViewPagerBinding.lpNegativeFeedbackButton.let { negativeButton ->
                            this.setSelectedFeedbackButton(positiveButton, negativeButton)
                        }
                    }
                } else {
                    activityEntityViewPagerBinding.lpNegativeFeedbackButton.let { negativeButton ->
                        activityEntityViewPagerBinding.lpPositiveFeedbackButton.let { positiveButton ->
                            this.setSelectedFeedbackButton(negativeButton, positiveButton)
                        }
                    }
                }
            }
        }

        // The id never matches here, so positive is false: no rating dialog opens, and a signed-in
        // user sends negative feedback and gets the negative button selected.
        activityEntityViewPagerBinding.lpNegativeFeedbackButton.setOnClickListener { view: View ->
            val positive = view.id == R.id.lpPositiveFeedbackButton
            if (positive) {
                showPlayStoreRatingDialog()
            }
            if (!PreferencesHelper.isUserAnonymous) {
                presenter?.sendFeedback(this, entity, positive)
                if (positive) {
                    activityEntityViewPagerBinding.lpPositiveFeedbackButton.let { positiveButton ->
                        activityEntityViewPagerBinding.lpNegativeFeedbackButton.let { negativeButton ->
                            this.setSelectedFeedbackButton(positiveButton, negativeButton)
                        }
                    }
                } else {
                    activityEntityViewPagerBinding.lpNegativeFeedbackButton.let { negativeButton ->
                        activityEntityViewPagerBinding.lpPositiveFeedbackButton.let { positiveButton ->
                            this.setSelectedFeedbackButton(negativeButton, positiveButton)
                        }
                    }
                }
            }
        }
    }
    /**
     * Checked in order: a restricted screen gets black, a screen opened from a learning path gets
     * the path colour, and anything else gets transparent.
     */
    val statusBarColor: Int
        @ColorInt
        get() {
            return when {
                isAccessRestricted -> Color.BLACK
                lpId != null -> ContextCompat.getColor(this, R.color.lp700)
                else -> ContextCompat.getColor(this, android.R.color.transparent)
            }
        }

    /**
     * True only while the redirect flag is set and the subclass's stripe type is a learning path
     * or course.
     */
    val isAccessRestricted: Boolean
        get() {
            return needsRedirect && stripeTypes.contains(stripeType)
        }

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var downloadMenuItem: MenuItem? = null
    var downloadButton: DownloadButtonProgress? = null
        private set
    /**
     * Runs after a pause, resume or finished removal from the download button; null by default.
     */
    open val downloadAction: (() -> Unit)? = null
    private var startEnabled = true
    /**
     * Saved in onPrepareOptionsMenu so bindEntity can update the bookmark icon; it stays null
     * until the menu has been prepared.
     */
    var menu: Menu? = null

    @SuppressLint("SourceLockedOrientationActivity")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        // Phones are locked to portrait before super.onCreate; tablets keep their default
        // orientation.
        if (!isTablet()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)

        activityEntityViewPagerBinding = ActivityEntityViewPagerBinding.inflate(layoutInflater)
        setContentView(activityEntityViewPagerBinding.root)

        palette = EntityPalette.fromStripeType(stripeType)
        entityId = intent?.extras?.getString("entity_id") ?: ""
        entityTitle = intent?.extras?.getString("entity_title") ?: ""
        lpId = intent?.extras?.getString("lp_id")
        needsRedirect = intent?.extras?.getBoolean("needsRedirect", false) ?: false
        // Set after the extras are read, since the colour depends on lpId and needsRedirect.
        window.statusBarColor = statusBarColor
        ThemeHelper.applyTo(this)
        setSupportActionBar(activityEntityViewPagerBinding.collapsingToolbar)
        // The locked overlay shows only when access is restricted for this stripe type.
        activityEntityViewPagerBinding.includedLockedScreen.root.showIf(isAccessRestricted)

        activityEntityViewPagerBinding.lpDetailTitle.text = entityTitle
        // Runs here for the title from the extras and again in bindEntity for the loaded title.
        scrollHeaderWhenMultiline()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        swipeRefreshLayout = findViewById(R.id.learningPathsSwipeRefresh)
        viewPager = findViewById(R.id.learningPathsViewPager)
        tabLayout = findViewById(R.id.activity_learning_paths_tabs)
        tabLayout.setupWithViewPager(viewPager)
        palette?.gradientDrawable?.let {
            activityEntityViewPagerBinding.headerBackground.background = ContextCompat.getDrawable(this, it)
        }

        // Learning path, course and lab use fixed colours, and any other type uses its own color
        // resource; the result is a resource id resolved below.
        val buttonColor = when (stripeType) {
            StripeType.LEARNING_PATH -> R.color.lp500
            StripeType.COURSE -> R.color.colorCourseLightBlue
            StripeType.LAB -> R.color.iconLabColor
            else -> stripeType.color
        }

        // Offline, the trigger distance is Integer.MAX_VALUE, so a swipe cannot start a refresh;
        // online, it is the progress view's end offset, or 0. Both are evaluated once here, so a
        // network change later does not update them.
        swipeRefreshLayout?.setClickable(NetworkMonitor.isNetworkAvailable())
        swipeRefreshLayout?.setDistanceToTriggerSync(if (!NetworkMonitor.isNetworkAvailable()) Integer.MAX_VALUE else (swipeRefreshLayout?.progressViewEndOffset
            ?: 0))
        activityEntityViewPagerBinding.entityStartButton.setBackgroundColor(ContextCompat.getColor(this, buttonColor))
        // An empty section title makes trackContentView skip until setPageTitle fills it in.
        sectionTitle = ""

        adapter = createAdapter(supportFragmentManager, this)
        viewPager.addOnPageChangeListener(this)
        viewPager.setAdapter(adapter)

        // The !! throws if the layout has no learningPathsSwipeRefresh view.
        swipeRefreshLayout!!.setColorSchemeResources(R.color.colorRed, R.color.entityLabNormal, R.color.colorCourseBlue)
        swipeRefreshLayout!!.setOnRefreshListener {
            // The spinner is hidden at once, and the reload passes true so the presenter's force
            // flag is set, unlike the first load.
            swipeRefreshLayout!!.isRefreshing = false
            presenter?.loadEntity(CompoundID(entityId!!, stripeType.toString()), true)
        }

        // createPresenter is called after the adapter exists and before the observers below are
        // attached.
        this.presenter = createPresenter()
        // Observers are registered once. The entity is stored before binding so the click handlers
        // see it.
        presenter?.entityLiveData()?.observe(this, { entity ->
            showLoadingState()
            // A null emission shows the error layout; showLoadingState has already run for every
            // emission, null or not.
            if (entity != null) {
                this.entity = entity
                this@EntityViewPagerActivity.bindEntity(entity)
            } else {
                showError(null)
            }
        })
        // Errors only raise a snackbar; the views set by the last emission stay as they are.
        presenter?.errorLiveData?.observe(this, { throwable ->
            showSnackbar(throwable.localizedMessage ?: getString(R.string.generic_error))
        })
        // The first load uses the entity id from the extras and the stripe type's string form as
        // the compound id.
        presenter?.loadEntity(CompoundID(entityId!!, stripeType.toString()))
    }

    /**
     * Runs each time the menu is prepared, so item 0 gets a new action view each time and
     * downloadButton points to the newest one.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        val showDownloadIcon = stripeType.isDownloadSupported

        if (showDownloadIcon) {
            downloadMenuItem = menu?.getItem(0)?.setActionView(R.layout.download_progress_button)
            // The safe cast leaves downloadButton null if the action view is of another type, and
            // every downloadButton?. call then does nothing.
            downloadButton = downloadMenuItem?.actionView as? DownloadButtonProgress
            downloadMenuItem?.isVisible = true

            downloadButton?.setDeterminateBgColor(ContextCompat.getColor(this, android.R.color.transparent))
            downloadButton?.setFinishBgColor(ContextCompat.getColor(this, android.R.color.transparent))
            downloadButton?.setIdleBgColor(ContextCompat.getColor(this, android.R.color.transparent))
            downloadButton?.setIndeterminateBgColor(ContextCompat.getColor(this, android.R.color.transparent))

            // Each new button takes the current download from a fresh observer, in place of the last one.
            presenter?.downloadLiveData()?.removeObservers(this)
            presenter?.downloadLiveData()?.observe(this, { groupEntityDownloadable ->
                if (groupEntityDownloadable != null) {
                    // The stripe type's downloader component converts the emission; a null result
                    // throws here.
                    updateDownloadButton(stripeType.downloaderComponent.cast(groupEntityDownloadable)!!)
                }
            })

            setDownloadClick(downloadAction)
        } else {
            // Types that do not support downloads hide the first menu item instead.
            menu?.getItem(0)?.setVisible(false)
        }
        return true
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Not needed but we must have the implementation of the ViewPager.OnPageChangeListener interface
    }

    /**
     * Updates the section title for the new page, then logs the screen view under it.
     */
    override fun onPageSelected(position: Int) {
        setPageTitle(position)
        trackContentView()
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Pull-to-refresh works only while the pager is idle, so a horizontal drag or settling
        // page cannot start a refresh.
        swipeRefreshLayout?.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
    }

    /**
     * Signed-in users who are online get an action that depends on the button's state; anonymous
     * users are sent to sign in, and offline users get the offline notice. Nothing happens before
     * an entity has loaded.
     */
    fun setDownloadClick(actionCallback: (() -> Unit)?) {
        downloadButton?.setOnClickListener { _ ->
            if (!PreferencesHelper.isUserAnonymous && NetworkMonitor.isNetworkAvailable()) {
                entity?.let {
                    // This "go back" button only dismisses the dialog; it is used as the second
                    // choice in the removal dialog.
                    Pair<String, DialogInterface.OnClickListener>(this.getString(R.string.dialog_course_update_content_go_back), DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }).let { noButton ->
                        when (downloadButton!!.currState) {
                            // An active or queued-looking download is paused, and the button shows
                            // paused at once without waiting for the next status.
                            DownloadButtonProgress.State.DETERMINATE, DownloadButtonProgress.State.INDETERMINATE -> {
                                downloadButton!!.showPaused()
                                presenter?.downloadLiveData()?.value?.pause()
                                actionCallback?.invoke()
                            }
                            // Resuming leaves the button as it is; its next state comes from the
                            // download live data through updateDownloadButton.
                            DownloadButtonProgress.State.PAUSED -> {
                                presenter?.downloadLiveData()?.value?.resume()
                                actionCallback?.invoke()
                            }
                            // A finished download asks for confirmation; removing it resets the
                            // button to idle and shows a snackbar before the removal callback
                            // runs.
                            DownloadButtonProgress.State.FINISHED -> {
                                ConfirmDialogBuilder.getInstance().createDialog(this,
                                    this.getString(R.string.completed_dialog_title),
                                    this.getString(R.string.completed_dialog_msg),
                                    R.drawable.ic_delete_grey,
                                    Pair<String, DialogInterface.OnClickListener>(this.getString(R.string.remove), DialogInterface.OnClickListener { dialogInterface, _ ->
                                        // Remove it from files
                                        downloadButton!!.showIdle()
                                        presenter?.removeDownload(entity!!, lpId) {
                                            actionCallback?.invoke()
                                        }
                                        Snackbar.make(findViewById(android.R.id.content), R.string.download_removed, Snackbar.LENGTH_SHORT).show()
                                    }), noButton).show()
                            }
                            else -> {
                                // Downloads start at once when the Wi-Fi-only preference is off or
                                // the device is on Wi-Fi; otherwise the cellular dialog's first
                                // handler starts with cellular forced and its second without.
                                if (!PreferencesHelper.isWifiOnly || NetworkMonitor.isWifi() == true) {
                                    startDownload(false)
                                } else {
                                    ConfirmDialogBuilder.getInstance().createCellularDownloadDialog(this, { _: DialogInterface, _: Int ->
                                        startDownload(true)
                                    }, { _: DialogInterface, _: Int ->
                                        startDownload(false)
                                    }).show()
                                }
                            }
                        }
                    }
                }
            } else if (PreferencesHelper.isUserAnonymous) {
                startActivity(AuthIntentFactory.createIntent(this, false, true))
            } else if (!NetworkMonitor.isNetworkAvailable()) {
                showContentNotAccessibleOffline()
            }
        }
    }

    /**
     * The button shows queued and can't be cancelled until updateDownloadButton reports
     * downloading; with no entity loaded, nothing happens.
     */
    open fun startDownload(forceCellularDownload: Boolean) {
        entity?.let {
            downloadButton!!.showQueued()
            downloadButton!!.setCancelable(false)
            presenter?.download(it, lpId, this, forceCellularDownload, null)
        }
    }

    /**
     * Shows the placeholder while hiding the error and loading layouts; showError hides the
     * placeholder again on a null emission.
     */
    fun showLoadingState() {
        activityEntityViewPagerBinding.includedStates.errorLayout.visibility = View.GONE
        activityEntityViewPagerBinding.includedStates.loadingLayout.visibility = View.GONE
        activityEntityViewPagerBinding.includedStates.lpPlaceholderLayout.visibility = View.VISIBLE
    }

    /**
     * The description always uses the generic error string; the message argument is not read.
     */
    fun showError(message: String?) {
        activityEntityViewPagerBinding.includedStates.emptyStateLayout.visibility = View.GONE
        activityEntityViewPagerBinding.includedStates.errorLayout.visibility = View.VISIBLE
        activityEntityViewPagerBinding.includedStates.loadingLayout.visibility = View.GONE
        activityEntityViewPagerBinding.includedStates.errorDescription.text = getString(R.string.generic_error)
        activityEntityViewPagerBinding.includedStates.lpPlaceholderLayout.visibility = View.GONE
    }

    fun setStartButtonVisible(isVisible: Boolean) {
        if (isVisible) activityEntityViewPagerBinding.entityStartButton.show() else activityEntityViewPagerBinding.entityStartButton.gone()
    }

    /**
     * EntityOpener gets the entity as the second argument only on learning path screens; it opens
     * the step chosen by resolveStartEntity.
     */
    open fun openEntity(entity: Entity) {
        EntityOpener(this, if (stripeType == StripeType.LEARNING_PATH) entity else null).open(resolveStartEntity(entity))
    }

    /**
     * With no current step, the step with the lowest order is returned, and the !! calls throw
     * when steps are null or empty or an order is null. Example with steps ordered 1, 2, 3 and a
     * current step matching step 2: if it is unfinished, the current step's entity comes back with
     * step 2's lecture type; if it is completed or its flag is null, step 2 itself comes back; if
     * no step matches a completed one, step 1 does.
     */
    fun resolveStartEntity(entity: Entity): Entity {
        if (entity.session?.currentStep?.entity == null) {
            return entity.steps?.minByOrNull { it?.order!! }!!
        }
        // The current step's entity is changed in place to carry this screen's entity id as its
        // external ID.
        entity.session?.currentStep?.entity?.externalID = entityId
        val matchingStep = entity.steps?.sortedBy { it?.order }?.firstOrNull {
            it?.compoundId == entity.session?.currentStep?.entity?.compoundId
        }
        // An unfinished current step is resumed, keeping the lecture type of its matching step
        val startStep = if (entity.session?.currentStep?.isCompleted == false) {
            entity.session?.currentStep?.entity!!.also { currentEntity ->
                if (matchingStep != null) {
                    currentEntity.lectureType = matchingStep.lectureType
                }
            }
        } else {
            matchingStep
        }
        return startStep ?: entity.steps?.sortedBy { it?.order }?.first()!!
    }

    abstract fun redirectToEntity(entity: Entity)

    /**
     * Fetch statuses map onto button states; progress is copied only while downloading or paused,
     * and any other status leaves the button as it is.
     */
    open fun updateDownloadButton(downloadable: GroupEntityDownloadable) {
        when (downloadable.groupStatus) {
            Status.NONE -> {
                downloadButton?.showIdle()
            }
            Status.DOWNLOADING -> {
                downloadButton?.showDownloading()
                downloadButton?.setCancelable(true)
                downloadButton?.setCurrentProgress(downloadable.groupProgress)
            }
            Status.PAUSED -> {
                downloadButton?.showPaused()
                downloadButton?.setCurrentProgress(downloadable.groupProgress)
            }
            Status.QUEUED -> {
                downloadButton?.showQueued()
                downloadButton?.setCancelable(false)
            }
            Status.COMPLETED -> {
                downloadButton?.showCompleted()
            }
            else -> {
                // ignore
            }
        }
    }

    /**
     * Runs for each non-null emission, including refreshes, so everything here must be safe to
     * repeat.
     */
    open fun bindEntity(entity: Entity) {
        activityEntityViewPagerBinding.lpDetailTitle.text = entity.title
        scrollHeaderWhenMultiline()

        // The start button shows only when enabled, not restricted and the progress is not exactly
        // 100; a missing progress counts as 0.
        val showStartButton = isStartEnabled() &&
                !isAccessRestricted &&
                (entity.progress?.progressCompleteness ?: 0) != 100.0
        setStartButtonVisible(showStartButton)
        // Download controls show only when at least one step is suitable for download; the menu
        // check's step!! throws on a null step.
        downloadButton?.visibility = if (entity.steps?.any { it?.isSuitableForDownload == true } == true) View.VISIBLE else View.GONE
        downloadMenuItem?.let {
            it.isVisible = entity.steps?.any { step -> step!!.isSuitableForDownload == true } == true
        }
        menu?.let {
            it.findItem(R.id.menu_course_add_bookmark)?.let { menuItem ->
                menuItem.setIcon(if (entity.interactions?.bookmark != null) R.drawable.ic_bookmark else R.drawable.ic_bookmark_outlined)
            }
        }

        // Learning paths, labs and lab challenges put the "up to" string and a space before the
        // duration; other types show the bare duration, whose value is truncated to an Int.
        val showHeaderDoubleDots = listOf(StripeType.LEARNING_PATH, StripeType.LAB, StripeType.LABCHALLENGE).contains(entity.entityTypeEnum())
        val headerPrefix: String = if (showHeaderDoubleDots) getString(R.string.duration_up_to) else ""
        activityEntityViewPagerBinding.lpDetailDifficulty.text = entity.difficultyLabel
        activityEntityViewPagerBinding.lpDetailDuration.text = headerPrefix + (if (headerPrefix.isNotEmpty()) " " else "") + DurationFormatter.formatDuration(resources, entity.duration?.toInt() ?: 0)
        // The "%,d" pattern adds the locale's grouping separators, for example 12345 becomes
        // "12,345" in an English locale; a missing count shows 0.
        activityEntityViewPagerBinding.lpDetailStudents.text = String.format("%,d", (entity.interactions?.statistics?.studentsCount ?: 0))
        activityEntityViewPagerBinding.lpDetailStudentsLabel.text = getString(R.string.duration_label)
        bindHeader(entity)
        bindFeedbackButtons(entity)

        // Each bind sets the section title back to the first page's name, even if another tab is
        // showing.
        setPageTitle(0)
        trackContentView()

        // Redirects at most once per screen, with no transition animation, and only when the
        // activity was started with extras.
        if (intent?.extras != null && needsRedirect) {
            redirectToEntity(entity)
            overridePendingTransition(0, 0)
            needsRedirect = false
        }
    }

    /**
     * From inside a learning path, back returns RESULT_OK with the launching intent, after adding
     * the loaded entity's compound id to it; otherwise normal back handling applies.
     */
    override fun onBackPressed() {
        if (lpId != null) {
            val resultIntent = intent.apply {
                entity?.compoundId?.let { putExtra(ExtraKeys.getCompoundIdKey(), it) }
            }
            setResult(RESULT_OK, resultIntent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The toolbar's home button goes through the same back logic.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_course_add_bookmark -> {
                if (!PreferencesHelper.isUserAnonymous) {
                    // The icon flips at once based on the old bookmark state; the entity's
                    // bookmark field is not changed here, so the next bind sets the icon from the
                    // presenter's data.
                    item.setIcon(if (entity?.interactions?.bookmark == null)
                        R.drawable.ic_bookmark
                    else
                        R.drawable.ic_bookmark_outlined)
                    entity?.let {
                        presenter?.toggleBookmark(this, it)
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Any progress above zero switches the label to the resume text, which is formatted with the
     * entity type's label name; the click opens the entity captured by this bind.
     */
    open fun bindHeader(entity: Entity) {
        val text = if ((entity.progress?.progressCompleteness ?: 0.0) > 0) getString(R.string.resume_content) else getString(R.string.start_content)
        activityEntityViewPagerBinding.entityStartButton.text = String.format(text, ViewUtils.formatLabelName(entity.entityTypeEnum()?.labelName))
        activityEntityViewPagerBinding.entityStartButton.setOnClickListener {
            openEntity(entity)
        }
    }

    /**
     * The selected button is disabled so the same feedback cannot be sent twice, and the other
     * stays clickable at 70% opacity.
     */
    private fun setSelectedFeedbackButton(selected: ImageButton, other: ImageButton) {
        selected.alpha = 1f
        other.alpha = 0.7f
        selected.isEnabled = false
        other.isEnabled = true
    }

    /**
     * Posted so it runs after the title is laid out and lineCount is known; the margin is only
     * ever enlarged here, never reset for a shorter title.
     */
    private fun scrollHeaderWhenMultiline() {
        activityEntityViewPagerBinding.lpDetailTitle.post {
            // A title on several lines needs more room above the header info
            if (activityEntityViewPagerBinding.lpDetailTitle.lineCount > 1) {
                val headerInfo = activityEntityViewPagerBinding.headerInfo
                val params = headerInfo.layoutParams as CollapsingToolbarLayout.LayoutParams
                params.topMargin = resources.getDimension(R.dimen.entity_header_info_expanded_margin_top).toInt()
                headerInfo.layoutParams = params
                activityEntityViewPagerBinding.headerLayout.requestLayout()
            }
        }
    }

    /**
     * Page 0 gets the "_curriculum" suffix and every other page gets "_about"; with a window title
     * "Foo", page 1 gives "Foo_about".
     */
    private fun setPageTitle(position: Int) {
        sectionTitle = if (position == 0) {
            title.toString() + "_curriculum"
        } else {
            title.toString() + "_about"
        }
    }

    /**
     * The screen name is the stripe type's extended name with spaces turned into underscores, plus
     * "_content"; nothing is logged while the section title is empty.
     */
    private fun trackContentView() {
        if (sectionTitle.isNullOrEmpty()) return
        DownloadNavigator.logScreenView(this, stripeType.extendedName.replace(" ", "_") + "_content", sectionTitle)
    }

    /**
     * Does nothing if the content view cannot be found.
     */
    fun showSnackbar(message: String) {
        findViewById<View>(android.R.id.content)?.let { Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show() }
    }

    /**
     * Subscribes again on every resume, using the entity id from the extras.
     */
    override fun onResume() {
        super.onResume()
        entityId?.let {
            presenter?.subscribe(it, stripeType)
        }
        this.trackContentView()
    }

    /**
     * Resets the status bar colour on stop, using the flags as they are now, which may differ
     * after a redirect.
     */
    override fun onStop() {
        window.statusBarColor = statusBarColor
        super.onStop()
    }

    companion object
}
