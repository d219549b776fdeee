package com.galmenia.cloudacademyapp.views.player

import utils.recordError
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.mediarouter.app.MediaRouteButton

import castconverter.CastMediaItemConverter
import castmedia.CastMediaItemBuilder

import com.galmenia.cloudacademyapp.models.enumerations.VideoFormat
import com.galmenia.cloudacademyapp.networking.response.v3.SubtitlesItem
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.r_2
import com.google.android.exoplayer2.source.x_2
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.x0_2
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.qa.application.R

import databinding.ViewExtendedVideoPlayerBinding

import dd.k_2

import ed.o0_2

import com.galmenia.cloudacademyapp.util.applySchedulers
import utils.ViewUtils
import com.galmenia.cloudacademyapp.util.setViewHeight

import io.reactivex.Observable

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import jb.d_2
import jb.l_2
import jb.o_2

import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

import tracking.EventTracker

import videoanalytics.VideoAnalyticsBundle
import videoanalytics.VideoAnalyticsListener

import videoplayer.ExtendedVideoInterface

import wd.e_2

class CAExtendedVideoPlayer : FrameLayout, MediaController.MediaPlayerControl, Player.c_2,
    SessionAvailabilityListener {

    private val binding: ViewExtendedVideoPlayerBinding =
        ViewExtendedVideoPlayerBinding.inflate(LayoutInflater.from(context), this, true)

    var videoTitle = ""

    val playbackSdf: SimpleDateFormat = SimpleDateFormat("mm:ss")

    // The cast player keeps its RemoteMediaClient private, so it is read by reflection
    val remoteMediaClientProp: KProperty1<CastPlayer, *>? =
        CastPlayer::class.memberProperties.find { it.name == "remoteMediaClient" }

    /**
     * Sent as deviceId in the analytics bundle and renewed when a cast session ends.
     */
    var videoSessionId: String = UUID.randomUUID().toString()

    var castControlView: PlayerControlView = binding.castControlView

    /**
     * Built during property initialisation, after binding is inflated; castControlView above
     * likewise depends on binding being declared first.
     */
    private var exoPlayer: x0_2 = getExoPlayer()

    val playerView: PlayerView get() = binding.playerView

    private val close get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.close)

    private val controlsContainer get() = binding.exoPlayerProgress.findViewById<LinearLayout>(R.id.controlsContainer)

    private val exoNextCustom get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.exo_next_custom)

    private val exoDurationCustom get() = binding.exoPlayerProgress.findViewById<TextView>(R.id.exo_duration_custom)

    private val exoPrev get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.exo_prev)

    private val exoRew get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.exo_rew)

    private val exoPause get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.exo_pause)

    private val exoPlay get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.exo_play)

    private val exoFfwd get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.exo_ffwd)

    private val playbackRate get() = binding.exoPlayerProgress.findViewById<TextView>(R.id.playback_rate)

    private val quality get() = binding.exoPlayerProgress.findViewById<TextView>(R.id.quality)

    private val playlist get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.playlist)

    private val subtitle get() = binding.exoPlayerProgress.findViewById<ImageView>(R.id.subtitle)

    val playerViewProgress: ProgressBar get() = binding.playerViewProgress

    val pipMode: ImageView get() = playerView.findViewById(R.id.pip_mode)

    var castPlayer: CastPlayer? = null
    var actualPlayer: Player? = null
    var currentMediaSource: MediaSource? = null

    var analyticsBundle: VideoAnalyticsBundle? = null
    var playerAnalyticsListener: VideoAnalyticsListener? = null

    var currentCourseId: String? = null
    var currentLectureId: String? = null
    private var videoUri: Uri? = null
    private var video: Uri? = null

    var subtitles: List<SubtitlesItem>? = null
    var extendedVideoInterface: ExtendedVideoInterface? = null

    var mediaRemoteClient: RemoteMediaClient? = null

    var onError: ((message: String, throwable: Throwable) -> Unit)? = null

    private var progressDisposable: zm.b_2? = null
    private var minuteDisposable: zm.b_2? = null

    private var completionCounter = 0

    var controlDispatcher: d_2? = null

    private fun isCastAvailable(): Boolean {
        var isCastAvailable = e_2.m().g(context) == 0
        // Cast also needs this call to succeed; any exception turns cast off and is logged instead
        // of failing view creation.
        try {
            qd.b_2.e(context)
        } catch (e: Exception) {
            isCastAvailable = false
            FirebaseCrashlytics.getInstance().recordError(
                e,
                this,
                "Cast Not Available - Check Google Play Services Version"
            )
        }
        return isCastAvailable
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        if (isCastAvailable()) {
            castPlayer = CastPlayer(qd.b_2.e(context), CastMediaItemConverter()).apply {
                T0(this@CAExtendedVideoPlayer)
                C1(this@CAExtendedVideoPlayer)
                castControlView.player = this
            }.also {
                castControlView.findViewById<MediaRouteButton>(R.id.media_route_button)
                    .apply {
                        qd.a_2.a(context, this)
                        // Hide the system bars again when the cast dialog is opened
                        setOnClickListener { this@CAExtendedVideoPlayer.systemUiVisibility = 3846 }
                    }
            }
            // The main layout has its own route button, wired separately from the cast control
            // view's.
            qd.a_2.a(context, findViewById<MediaRouteButton>(R.id.media_route_button))
            setCurrentPlayer(if (castPlayer?.d1() == true) castPlayer!! else exoPlayer)
        } else {
            setCurrentPlayer(exoPlayer)
            castControlView.findViewById<MediaRouteButton>(R.id.media_route_button).visibility =
                View.GONE
        }
        playerView.player = exoPlayer
        playerView.useController = true
        playerView.controllerShowTimeoutMs = CONTROLLER_TIMEOUT
        playerView.setControllerVisibilityListener {
            // actualPlayer is set by setCurrentPlayer in both constructor branches before this
            // listener can run.
            setRemainingTime(actualPlayer!!.R())
        }
        // Control sizes start from the orientation at creation and must be updated by callers on
        // rotation.
        setOrientationChange(context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        exoPlayer.r1(this)
        exoPlayer.X0(this)
        exoNextCustom.setOnClickListener { extendedVideoInterface?.onNextClick(it) }
        controlDispatcher = object : d_2 {

            override fun a(player: Player): Boolean {
                // Rewind targets 10 000 ms before the current position, e.g. 25 000 becomes 15
                // 000; the value is passed on as is.
                return b(player, 0, player.currentPosition - 10000)
            }

            override fun m(player: Player, playWhenReady: Boolean): Boolean {
                tp.a_2.a(
                    "dispatchSetPlayWhenReady(%b)",
                    playWhenReady
                )
                setPlayWhenReady(player, playWhenReady)
                return true
            }

            override fun i(player: Player): Boolean {
                return true
            }

            // Stopping also ends both timers so no progress or minute callbacks follow.
            override fun e(player: Player, reset: Boolean): Boolean {
                player.stop()
                progressDisposable?.dispose()
                minuteDisposable?.dispose()
                return true
            }

            override fun d(player: Player, repeatMode: Int): Boolean {
                return false
            }

            override fun c(player: Player, shuffleModeEnabled: Boolean): Boolean {
                return false
            }

            // The window index is ignored and the seek goes to actualPlayer, not the player passed
            // in; seekTo also resumes playback.
            override fun b(player: Player, windowIndex: Int, positionMs: Long): Boolean {
                progressDisposable?.dispose()
                extendedVideoInterface?.onProgressUpdate(positionMs)
                setRemainingTime(positionMs)
                // Positions fit an Int only up to 2 147 483 647 ms, about 24.8 days.
                val i = positionMs.toInt()
                seekTo(i)
                tp.a_2.a("dispatchSeekTo(%d)", i)
                return true
            }

            override fun f(player: Player): Boolean {
                return b(player, 0, player.currentPosition + 10000)
            }

            override fun j(player: Player): Boolean {
                return true
            }

            override fun l(): Boolean {
                return true
            }

            override fun k(player: Player): Boolean {
                return true
            }

            override fun h(player: Player, playbackParameters: o_2): Boolean {
                return false
            }

            override fun g(): Boolean {
                return true
            }
        }.also {
            castControlView.setControlDispatcher(it)
            playerView.setControlDispatcher(it)
        }
    }

    private fun buildMediaSource(videoUri: Uri, subtitleUri: Uri? = null): MediaSource {
        // A new source restarts the start/end bookkeeping done in the ready and ended states.
        completionCounter = 0

        // 8000 ms connect and read timeouts; true allows redirects between http and https.
        val factory = DefaultHttpDataSourceFactory(
            o0_2.f0(context, "galmeNia"),
            k_2.b_2(context).a(),
            8000,
            8000,
            true
        )
        val dataSourceFactory = DefaultDataSourceFactory(context, factory)
        val extractorsFactory = rb.f_2()

        tp.a_2.a("VideoUri %s", videoUri.toString())
        var mediaSource: MediaSource =
            r_2.b_2(dataSourceFactory)
                .h(extractorsFactory)
                .d(videoUri)

        // With a subtitle, the WebVTT track is merged with the video as a side-loaded text source.
        if (subtitleUri != null) {
            val subtitleFormat = l_2.b_2()
                .e0("text/vtt")
                .g0(1)
                .E()
            val text: MediaSource = x_2.b_2(dataSourceFactory).d(true).a(subtitleUri, subtitleFormat, TIME_UNSET)
            mediaSource = MergingMediaSource(mediaSource, text)
        } else {
            // Only the plain video uri is remembered, so subtitle rebuilds keep pointing at the
            // same video; selectSubtitleTrack and reloadVideo use it, and it stays unset when only
            // cast media was loaded.
            this.videoUri = videoUri
        }
        return mediaSource
    }

    private fun getExoPlayer(): x0_2 {

        val videoTrackSelectionFactory = bd.a_2.b_2()
        val trackSelector = bd.f_2(
            context,
            videoTrackSelectionFactory
        )

        // Usage media, content type movie
        val audioAttributes = lb.e_2.b_2()
            .c(1)
            .b(3)
            .a()

        // Same 10 000 ms step the control dispatcher uses for rewind and fast forward.
        val player = x0_2.b_2(context)
            .B(DEFAULT_FORWARD_ADVANCE)
            .A(DEFAULT_BACKWARD_ADVANCE)
            .C(trackSelector)
            .z()

        player.y1(audioAttributes, true)
        return player
    }

    fun setCurrentPlayer(currentPlayer: Player) {
        // Switching to the player already in use would reload media and reset the position, so it
        // is skipped.
        if (actualPlayer == currentPlayer) return

        val isPlaying: Boolean
        val pos: Long
        if (currentPlayer is CastPlayer) {

            exoPlayer.r1(this)
            castPlayer?.T0(this)

            // Show the controllers, which we did not show previously.
            playerView.player = castPlayer
            playerView.controllerHideOnTouch = false
            playerView.controllerShowTimeoutMs = -1
        } else {
            exoPlayer.X0(this)
            castPlayer?.w1(this)

            playerView.player = exoPlayer
            playerView.D()
            playerView.controllerHideOnTouch = true
            playerView.controllerShowTimeoutMs = CONTROLLER_TIMEOUT
        }

        // Position and play state are captured from the outgoing player before switching; with no
        // previous player or an ended one, the new player gets TIME_UNSET and stays paused.
        if (actualPlayer != null) {
            // 4: playback ended
            if (actualPlayer?.l() != 4) {
                pos = actualPlayer?.currentPosition!!
                isPlaying = actualPlayer?.G()!!
            } else {
                pos = TIME_UNSET
                isPlaying = false
            }
            actualPlayer?.I(false)
        } else {
            pos = TIME_UNSET
            isPlaying = false
        }

        // Must be assigned before loadCastMedia, which returns at once unless actualPlayer is the
        // cast player.
        actualPlayer = currentPlayer

        if (currentPlayer is x0_2) {
            if (currentMediaSource != null) {
                exoPlayer.l1(currentMediaSource!!)
                exoPlayer.F(pos)
            }
        }

        // On the local player loadCastMedia does nothing, so only the play state carries over
        // here.
        loadCastMedia(pos).also { setPlayWhenReady(actualPlayer, isPlaying) }
    }

    fun loadCastMedia(playbackPositionMs: Long = 0L, videoUri: Uri? = video) {
        if (actualPlayer !is CastPlayer) return
        videoUri?.let {
            CastMediaItemBuilder.build(videoTitle, currentLectureId ?: "", it, subtitles ?: emptyList(), null)
        }?.also {
            (actualPlayer as CastPlayer).o0(it, playbackPositionMs)
        }
    }

    fun selectSubtitleTrack(subtitleUri: Uri) {
        val uri = videoUri ?: return

        if (actualPlayer is CastPlayer) {
            // The index counts only non-null subtitle urls: for urls [a, null, b], choosing b
            // sends 1; an unknown url or no subtitles sends -1.
            mediaRemoteClient?.K(
                longArrayOf(
                    subtitles?.map { it.url }
                        ?.filterNotNull()
                        ?.indexOf(subtitleUri.toString())?.toLong() ?: -1L
                )
            )
        } else {
            // Locally a subtitle change rebuilds the whole source, which also resets the start/end
            // counter.
            exoPlayer.l1(buildMediaSource(uri, subtitleUri).also {
                currentMediaSource = it
            })
            start()
        }
    }

    fun loadVideo(
        videoName: String?,
        courseId: String?,
        lectureId: String?,
        videoUri: Uri,
        castVideoUrl: Uri?,
        isQualityChanged: Boolean = false
    ) {
        // Cast playback prefers the dedicated cast url and falls back to the local uri.
        video = castVideoUrl ?: videoUri
        videoName?.let {
            videoTitle = it
        }
        currentCourseId = courseId
        currentLectureId = lectureId
        if (actualPlayer is CastPlayer) {
            extendedVideoInterface?.onVideoStarted()
            // Only a quality switch keeps the cast position; a new video starts at 0.
            val position = if (isQualityChanged)
                castPlayer!!.currentPosition
            else 0L
            loadCastMedia(position, video)
        } else {
            // Analytics need a url and both ids; reloadVideo passes null ids, so a reload never
            // opens a new session.
            if (ViewUtils.isWebLink(videoUri.toString()) && currentCourseId != null && currentLectureId != null)
                startAnalyticsSession(videoUri.toString(), isQualityChanged)

            exoPlayer.m1(buildMediaSource(videoUri).also {
                currentMediaSource = it
            }, !isQualityChanged, !isQualityChanged)
        }
        start()
    }

    fun startAnalyticsSession(videoUrl: String, isQualityChanged: Boolean) {
        playerAnalyticsListener?.let {
            exoPlayer.o1(it)
        }
        analyticsBundle = VideoAnalyticsBundle(
            courseId = currentCourseId!!,
            lectureId = currentLectureId!!,
            videoResolution = if (isQualityChanged) quality.text.toString() else VideoFormat.values()[PreferencesHelper.videoQuality].value(),
            playbackSpeed = exoPlayer.b().a.let { floatSpeed ->
                DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).apply {
                    roundingMode = RoundingMode.UNNECESSARY
                }.format(floatSpeed)
            },
            url = videoUrl,
            deviceId = videoSessionId
        )
        // A quality switch continues the same viewing, so it is not tracked as a new start.
        if (!isQualityChanged)
            EventTracker.trackVideoStarted(context, analyticsBundle!!.properties)
        playerAnalyticsListener = VideoAnalyticsListener(context, analyticsBundle!!)
        exoPlayer.U0(playerAnalyticsListener!!)
    }

    fun reloadVideo() {
        videoUri?.let {
            loadVideo(null, null, null, it, video)
        }
    }

    fun setQualityText(label: String) {
        quality.text = label
    }

    fun setViewEnabledWithAlpha(isEnabled: Boolean, viewId: Int) {
        val view = findViewById<View>(viewId)
        view.isEnabled = isEnabled
        // Disabled views are dimmed to 40% opacity.
        view.alpha = if (isEnabled) 1f else 0.4f
    }

    fun setViewEnabled(isEnabled: Boolean, view: View) {
        view.isEnabled = isEnabled
    }

    fun setControlsEnabled(areEnabled: Boolean) {
        setViewEnabled(areEnabled, playbackRate)
        setViewEnabled(areEnabled, quality)
        setViewEnabled(areEnabled, playlist)
        setViewEnabled(areEnabled, subtitle)
    }

    fun setPlaybackRateLabel(label: String, speed: Float) {
        playbackRate.text = label
        actualPlayer?.d(o_2(speed, 1f))
    }

    fun setRemainingTime(progress: Long) {
        // Remaining time is duration minus progress, e.g. 200 000 − 50 000 = 150 000 ms, shown as
        // mm:ss.
        val remainingTime = playbackSdf.format(Date(actualPlayer?.duration!! - progress))
        exoDurationCustom.text = remainingTime
    }

    fun setupPlayPauseClick() {
        binding.exoPlayerMask.setOnClickListener { if (isPlaying) pause() else start() }
    }

    fun setCloseListener(clickListener: View.OnClickListener) {
        close.setOnClickListener(clickListener)
    }

    fun setPlayRateListener(clickListener: View.OnClickListener) {
        playbackRate.setOnClickListener(clickListener)
    }

    fun setPlaylistListener(clickListener: View.OnClickListener) {
        playlist.setOnClickListener(clickListener)
    }

    fun setQualityListener(clickListener: View.OnClickListener) {
        quality.setOnClickListener(clickListener)
    }

    fun setSubtitleListener(clickListener: View.OnClickListener) {
        subtitle.setOnClickListener(clickListener)
    }

    fun refreshVideoSessionId() {
        videoSessionId = UUID.randomUUID().toString()
    }

    override fun isPlaying(): Boolean {
        return actualPlayer?.G() ?: false
    }

    override fun pause() {
        progressDisposable?.dispose()
        setPlayWhenReady(actualPlayer, false)
    }

    override fun getDuration(): Int {
        // Returns 0 while the duration is still unknown.
        return if (actualPlayer?.duration == TIME_UNSET)
            0
        else
            actualPlayer?.duration?.toInt()!!
    }

    override fun getCurrentPosition(): Int {
        // The position is also reported as 0 until the duration is known.
        return if (actualPlayer?.duration == TIME_UNSET)
            0
        else
            actualPlayer?.currentPosition?.toInt()!!
    }

    override fun seekTo(pos: Int) {
        tp.a_2.a("seekingTo(%d)", pos)
        actualPlayer?.D(actualPlayer?.n()!!, pos.toLong())
        // Every seek resumes playback, even from a paused state.
        start()
    }

    override fun getBufferPercentage() = actualPlayer?.h()!!

    override fun canPause() = actualPlayer?.G()!!

    override fun canSeekBackward() = true

    override fun canSeekForward() = true

    /**
     * Always the local player's session, even while casting.
     */
    override fun getAudioSessionId() = exoPlayer.f1()

    override fun start() {
        setPlayWhenReady(actualPlayer, true)
    }

    /**
     * Only the local player is stopped and released; the cast player is left alone.
     */
    fun releasePlayers() {
        exoPlayer.stop()
        exoPlayer.n1()
    }

    private fun setPlayWhenReady(player: Player?, isPlaying: Boolean) {
        player?.q(isPlaying)
    }

    companion object {
        private const val CONTROLLER_TIMEOUT = 1500
        private const val DEFAULT_FORWARD_ADVANCE = 10000L
        private const val DEFAULT_BACKWARD_ADVANCE = 10000L

        // Same value as ExoPlayer's C.TIME_UNSET
        private const val TIME_UNSET = Long.MIN_VALUE + 1
    }

    override fun A(isPlaying: Boolean) {
        if (isPlaying) {
            extendedVideoInterface?.onPlay()
        } else {
            extendedVideoInterface?.onPause()
        }
    }

    override fun onCastSessionUnavailable() {
        playerView.findViewById<MotionLayout>(
            R.id.player_motion_layout)?.g0(
                R.id.video_transition)?.G(true)

        // Mirrors what onCastSessionAvailable does to the analytics listener, so local playback is
        // tracked again.
        playerAnalyticsListener?.let {
            exoPlayer.U0(it)
        }

        // Local playback after casting counts as a new analytics session.
        refreshVideoSessionId()

        setCurrentPlayer(exoPlayer)

        pipMode.isEnabled = true
        pipMode.alpha = 1f
        setColorControls(false)
    }

    override fun onCastSessionAvailable() {

        playerView.findViewById<MotionLayout>(R.id.player_motion_layout)?.g0(R.id.video_transition)?.G(false)

        playerAnalyticsListener?.let {
            exoPlayer.o1(it)
        }

        setCurrentPlayer(castPlayer!!)

        setColorControls(true)
        pipMode.isEnabled = false
        pipMode.alpha = 0.5f

        EventTracker.trackCastStarted(context)
        extendedVideoInterface?.onCastConnected()
    }

    override fun C(isLoading: Boolean) {
        // The loading spinner replaces the controls rather than overlaying them.
        playerViewProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
        controlsContainer.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    fun setColorControls(isLight: Boolean) {
        val resId = if (isLight) R.drawable.background_circle_player_light
        else R.drawable.background_circle_player

        exoPrev.setBackgroundResource(resId)
        exoRew.setBackgroundResource(resId)
        exoPause.setBackgroundResource(resId)
        exoPlay.setBackgroundResource(resId)
        exoFfwd.setBackgroundResource(resId)
        exoNextCustom.setBackgroundResource(resId)
    }

    fun setOrientationChange(isPortrait: Boolean) {

        // Portrait uses medium play/pause and small side buttons; landscape is one size step
        // larger for each.
        var heightId = if (isPortrait)
            R.dimen.videoplayer_icon_height_med
        else
            R.dimen.videoplayer_icon_height

        val controlsHeight = context.resources.getDimensionPixelSize(heightId)

        heightId = if (isPortrait)
            R.dimen.videoplayer_icon_height_small
        else
            R.dimen.videoplayer_icon_height_med

        val controlsSideViewsHeight = context.resources.getDimensionPixelSize(heightId)

        // 1: fixed width, 0: fit
        if (isPortrait)
            playerView.resizeMode = 1
        else
            playerView.resizeMode = 0

        exoPlay.setViewHeight(controlsHeight)
        exoPause.setViewHeight(controlsHeight)
        exoFfwd.setViewHeight(controlsSideViewsHeight)
        exoRew.setViewHeight(controlsSideViewsHeight)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Only the timers stop on detach; the local player must be released through
        // releasePlayers.
        progressDisposable?.dispose()
        minuteDisposable?.dispose()
    }

    fun stopPlayer() {
        actualPlayer?.stop()
        progressDisposable?.dispose()
        minuteDisposable?.dispose()
    }

    override fun w(error: PlaybackException) {
        val errorMessage = context.getString(R.string.video_player_generic_error)
        var errorParams = mapOf(
            "exception_cause" to error,
            "video_title" to videoTitle
        )
        // The uri is added only when a local video has been loaded.
        videoUri?.let {
            errorParams = errorParams.plus(Pair("video_uri", it))
        }

        tp.a_2.c("onPlayerError %s", error.toString())
        FirebaseCrashlytics.getInstance().recordError(
            error,
            this,
            errorParams.toString()
        )

        onError?.invoke(errorMessage, error)

        // Timers stop after an error so no further progress is reported.
        progressDisposable?.dispose()
        minuteDisposable?.dispose()
    }

    override fun e0(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {

            // ready
            3 -> {

                // onVideoStarted fires only when the counter is 0, so repeated ready states from
                // buffering or seeking within one media source leave it at 1 and report the start
                // once.
                if (completionCounter == 0) {
                    completionCounter = 1
                    extendedVideoInterface?.onVideoStarted()
                }

                C(false)
                startProgressTimer()
                startMinuteTimer()
            }

            // ended
            4 -> {
                // An end after a ready takes the counter from 1 to 0 and reports onVideoEnded
                // once; an end with no ready since the last build drives it below 0 and stays
                // silent.
                completionCounter--
                if (completionCounter == 0) {
                    extendedVideoInterface?.onVideoEnded()
                }
                progressDisposable?.dispose()
                minuteDisposable?.dispose()
            }

            // idle
            1 -> {
                if (actualPlayer is CastPlayer) {
                    this.remoteMediaClientProp?.apply {
                        isAccessible = true
                        // The client is read again on every idle state while casting and cached
                        // for selectSubtitleTrack; until then mediaRemoteClient stays null and
                        // cast subtitle selection does nothing.
                        mediaRemoteClient = get(castPlayer!!) as RemoteMediaClient
                        // 1: remote player idle
                        if (mediaRemoteClient!!.e() == 1) {
                            // Resetting the counter lets the next ready state report
                            // onVideoStarted again.
                            completionCounter = 0
                            extendedVideoInterface?.onVideoEnded()
                            minuteDisposable?.dispose()
                            progressDisposable?.dispose()
                        }
                    }
                }
            }
        }
    }

    private fun startProgressTimer() {
        // Disposing first keeps a single timer, since every ready state restarts it.
        progressDisposable?.dispose()

        progressDisposable = Observable
            .interval(1, TimeUnit.SECONDS)
            .observeOn(ym.a_2.c())
            .subscribeOn(ym.a_2.c())
            .takeUntil { it == TimeUnit.MILLISECONDS.toSeconds(duration.toLong() - currentPosition) }
            .subscribe {
                extendedVideoInterface?.onProgressUpdate(currentPosition.toLong())
            }
    }

    private fun startMinuteTimer() {
        minuteDisposable?.dispose()
        // Only videos longer than 60 s get minute callbacks; an unknown duration reads as 0 and
        // starts none.
        if (TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) > 60) {
            // The first callback comes one full minute after the ready state.
            minuteDisposable = Observable
                .interval(1, 1, TimeUnit.MINUTES)
                .applySchedulers()
                .takeUntil { it == TimeUnit.MILLISECONDS.toSeconds(duration.toLong() - currentPosition) }
                .subscribe {
                    extendedVideoInterface?.onMinuteWatched()
                }
        }
    }
}
