package com.galmenia.cloudacademyapp.video

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import adapter.OptionAdapter
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.CavideoOptionsListItemBinding
import app.binding.CavideoPlayerBinding
import app.video.VideoCoordinator
import billing.SubscriptionChecker
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.VideoFormat
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.EntitySession
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.util.show
import com.qa.application.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import logging.Logger
import model.Option
import utils.DurationFormatter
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
    /** The last position the player reported, and where the viewing being reported began (ms). */
    private var position = 0L
    private var watchedFrom = 0L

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
        setUpOptions()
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
        position = binding.fullscreenPlayer.currentPosition.toLong()
        watchedFrom = position
        report()
    }

    /**
     * Reports how far the video was watched ([progress]: the percentage reached) on the session the
     * entity carries, which the platform's first answer gives it.
     */
    private fun report(end: Long = position, progress: Int? = null) {
        val watched = entity ?: return
        val duration = binding.fullscreenPlayer.duration.toLong()
        val reached = progress ?: if (duration > 0) (100 * end / duration).toInt() else 0
        disposables.add(VideoCoordinator.postSession(this, watched, ((end - watchedFrom) / 1000).toInt().coerceAtLeast(0), reached,
            (watchedFrom / 1000).toInt(), (end / 1000).toInt())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ session ->
                if (entity === watched && watched.session?.id == null) entity = watched.copy(session = EntitySession(session.id, session.id))
            }, { e -> Logger.e(e) }))
    }

    override fun onVideoEnded() = next(watchedToEnd = true)

    /** The video was watched to its end, or the user skips to what comes next. */
    private fun next(watchedToEnd: Boolean) {
        if (watchedToEnd) report(binding.fullscreenPlayer.duration.toLong().takeIf { it > 0 } ?: position, 100) else report()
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

    override fun onNextClick(view: View) = next(watchedToEnd = false)
    override fun onProgressUpdate(positionMs: Long) {
        position = positionMs
    }
    override fun onPlay() {}
    override fun onPause() = super.onPause()
    override fun onCastConnected() {}
    override fun onMinuteWatched() = report()

    // The player's option buttons: quality, speed, subtitles and the course's lectures.

    private var optionsDialog: Dialog? = null
    private var subtitleUrl: String? = null

    /** The entity whose player holds the sources and subtitles (a resource's video is its step). */
    private val video get() = entity?.let { if (isLecture) it else it.steps?.firstOrNull() ?: it }

    private fun setUpOptions() {
        val player = binding.fullscreenPlayer
        player.setPlaybackRateLabel("1x", 1f)
        player.setQualityListener {
            // A stored download's file plays first within a quality, as on the first load.
            val sources = video?.player?.sources?.filterNotNull()?.filter { it.src != null }.orEmpty().sortedBy { ViewUtils.isWebLink(it.src) }
            val current = player.findViewById<TextView>(R.id.quality).text.toString()
            showOptions(R.string.video_quality, sources.mapNotNull { it.quality }.distinct().map { Option(it, isSelected = it == current) }) { option ->
                subtitleUrl = null
                player.setQualityText(option.name)
                player.loadVideo(entity?.title, parentId, video?.compoundId?.entityId, Uri.parse(sources.first { it.quality == option.name }.src), null, true)
            }
        }
        player.setPlayRateListener {
            val current = player.findViewById<TextView>(R.id.playback_rate).text.toString()
            showOptions(R.string.video_speed, SPEEDS.map { Option(it, isSelected = it == current) }) { option ->
                player.setPlaybackRateLabel(option.name, option.name.removeSuffix("x").toFloat())
            }
        }
        player.setSubtitleListener {
            val subtitles = video?.player?.subtitles?.filterNotNull()?.filter { it.url != null }.orEmpty()
            showOptions(R.string.video_subtitles, subtitles.map { Option(it.url!!, it.langDisplayName ?: it.lang, it.url == subtitleUrl) }) { option ->
                subtitleUrl = option.name
                player.selectSubtitleTrack(Uri.parse(option.name))
            }
        }
        player.setPlaylistListener { showList(R.string.video_playlist, LectureAdapter(course?.steps.orEmpty().filterNotNull().sortedBy { it.order })) }
    }

    private fun showList(title: Int, adapter: RecyclerView.Adapter<*>) {
        optionsDialog = AlertDialog.Builder(this).setTitle(title)
            .setView(RecyclerView(this).also { it.layoutManager = LinearLayoutManager(this); it.adapter = adapter })
            .show()
    }

    private fun showOptions(title: Int, options: List<Option>, choose: (Option) -> Unit) =
        showList(title, OptionAdapter(options, object : OptionAdapter.OptionClickListener {
            override fun onOptionClick(option: Option, list: List<Option>?) {
                optionsDialog?.dismiss()
                choose(option)
            }
        }))

    /** The course's lectures, the one playing marked; a tap plays the lecture. */
    private inner class LectureAdapter(val lectures: List<Entity>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = lectures.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(CavideoOptionsListItemBinding.inflate(layoutInflater, parent, false).root) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val lecture = lectures[position]
            CavideoOptionsListItemBinding.bind(holder.itemView).apply {
                coverImage.text = (position + 1).toString()
                titleView.text = lecture.title
                timerView.text = DurationFormatter.formatDuration(resources, lecture.duration ?: 0)
                progressBar.progress = lecture.progress?.progressCompleteness?.toInt() ?: 0
                centerIcon.visibility = if (lecture.compoundId == entity?.compoundId) View.VISIBLE else View.INVISIBLE
                root.setOnClickListener {
                    optionsDialog?.dismiss()
                    subtitleUrl = null
                    load(lecture.compoundId!!.entityId!!)
                }
            }
        }
    }

    override fun onDestroy() {
        disposables.clear()
        binding.fullscreenPlayer.releasePlayers()
        super.onDestroy()
    }

    companion object {
        const val REQUEST_NEXT = 320
        private val SPEEDS = listOf("0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x")
    }
}
