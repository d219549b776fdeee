package com.galmenia.cloudacademyapp.video

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.binding.CavideoPlayerBinding
import app.video.VideoCoordinator
import billing.SubscriptionChecker
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.VideoFormat
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.util.show
import com.qa.application.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import logging.Logger
import utils.ViewUtils
import videoplayer.ExtendedVideoInterface

/**
 * Plays a lecture of a course, or the video of a resource, in the extended player: from the stored
 * download when there is one, else from the platform. A lecture the user may not watch is not
 * played. Each viewing is reported to the platform as a session; at the end of a lecture the
 * next-lecture screen counts down to the next one or shows the course completed.
 * Extras: extra-parent-id (the course or resource), extra-child-id (the lecture or the resource's
 * step), entity-type (the parent's type), lp_id (the learning path, if any).
 */
class VideoPlayerActivity : BaseActivity(), ExtendedVideoInterface {
    lateinit var binding: CavideoPlayerBinding
    private val disposables = CompositeDisposable()
    private var parentId: String? = null
    private var isLecture = true
    private var course: Entity? = null
    var entity: Entity? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CavideoPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        parentId = intent.getStringExtra("extra-parent-id")
        isLecture = intent.getStringExtra("entity-type") != StripeType.RESOURCE.toString()
        binding.fullscreenPlayer.extendedVideoInterface = this
        binding.fullscreenPlayer.onError = { message, _ -> showError(message) }
        binding.fullscreenPlayer.setCloseListener { finish() }
        binding.closeButton.setOnClickListener { finish() }
        if (isLecture) parentId?.let { id ->
            disposables.add(VideoCoordinator.getCourse(id).subscribe({ course = it }, { Logger.e(it) }))
        }
        // A lecture is looked up by its own id, a resource by the resource's (its video is its step).
        load(intent.getStringExtra(if (isLecture) "extra-child-id" else "extra-parent-id")!!)
    }

    private fun load(videoId: String) {
        disposables.add(VideoCoordinator.getVideoEntity(isLecture, videoId, parentId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ play(it) }, { showError(getString(R.string.video_player_generic_error)) }))
    }

    private fun play(loaded: Entity) {
        val video = if (isLecture) loaded else loaded.steps?.firstOrNull() ?: loaded
        if (loaded.permission?.canAccess != true) {
            showError(getString(R.string.video_locked))
            SubscriptionChecker.getSubscriptionIntent(this, false, true)?.let(::startActivity)
            return
        }
        entity = loaded
        // A stored download's local file plays first, else the quality chosen in the settings.
        val sources = video.player?.sources?.filterNotNull()?.filter { it.src != null }.orEmpty()
        val source = sources.firstOrNull { !ViewUtils.isWebLink(it.src!!) }
            ?: sources.firstOrNull { it.quality == VideoFormat.values()[PreferencesHelper.videoQuality].value() }
            ?: sources.firstOrNull() ?: return showError(getString(R.string.video_player_generic_error))
        binding.fullscreenPlayer.subtitles = video.player?.subtitles?.filterNotNull()
        binding.fullscreenPlayer.setQualityText(source.quality.orEmpty())
        binding.fullscreenPlayer.loadVideo(loaded.title, parentId, video.compoundId?.entityId, Uri.parse(source.src), null)
    }

    private fun showError(message: String) {
        binding.userErrorDescription.text = message
        binding.errorView.show()
    }

    override fun onVideoStarted() {
        entity?.let { disposables.add(VideoCoordinator.postSession(this, it).subscribe({ }, { e -> Logger.e(e) })) }
    }

    override fun onVideoEnded() {
        if (!isLecture) return finish()
        val lectures = course?.steps.orEmpty().sortedBy { it?.order }
        val next = lectures.indexOfFirst { it?.compoundId == entity?.compoundId }.takeIf { it >= 0 }?.let { lectures.getOrNull(it + 1) }
        startActivityForResult(Intent(this, VideoNextActivity::class.java)
            .putExtra("extra-options-main-id", parentId)
            .putExtra("extra-options-current-child", next?.compoundId?.entityId)
            .putExtra("extra-lp-id", intent.getStringExtra("lp_id"))
            .putExtra("extra-options-title", course?.title), REQUEST_NEXT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_NEXT) return
        when {
            data?.getBooleanExtra("extra-result-close-player", false) == true -> finish()
            data?.getBooleanExtra("extra-rewatch", false) == true -> binding.fullscreenPlayer.seekTo(0)
            data?.getStringExtra("extra-result-lecture-id") != null -> load(data.getStringExtra("extra-result-lecture-id")!!)
        }
    }

    override fun onNextClick(view: View) = onVideoEnded()
    override fun onProgressUpdate(positionMs: Long) {}
    override fun onPlay() {}
    override fun onPause() = super.onPause()
    override fun onCastConnected() {}
    override fun onMinuteWatched() {}

    override fun onDestroy() {
        disposables.clear()
        binding.fullscreenPlayer.releasePlayers()
        super.onDestroy()
    }

    companion object {
        const val REQUEST_NEXT = 320
    }
}
