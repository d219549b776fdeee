/*
 * Wraps an ExoPlayer and an optional Cast player in one view with custom controls. It moves
 * playback between the two players as cast sessions start and end, and reports playback events to
 * an ExtendedVideoInterface and to analytics. loadVideo builds a progressive HTTP source for the
 * local player, merged with a WebVTT track when a subtitle is chosen, or a cast media item for the
 * remote player. actualPlayer points at whichever player is active, and the MediaController
 * methods, the ForwardingPlayer behind the on-screen controls and the state callbacks all act
 * through it. Each time a player reaches READY, two Rx timers start: one reports the position
 * every second and one fires once a minute; end, error, stop and detach dispose both.
 */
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
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.qa.application.R

import databinding.ViewExtendedVideoPlayerBinding

import com.galmenia.cloudacademyapp.util.applySchedulers
import utils.ViewUtils
import com.galmenia.cloudacademyapp.util.setViewHeight

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

import app.core.common.analytics.Analytics
import timber.log.Timber

import videoanalytics.VideoAnalyticsBundle
import videoanalytics.VideoAnalyticsListener

import videoplayer.ExtendedVideoInterface

class CAExtendedVideoPlayer : FrameLayout, MediaController.MediaPlayerControl, Player.Listener,
    SessionAvailabilityListener {

    private val binding: ViewExtendedVideoPlayerBinding =
        ViewExtendedVideoPlayerBinding.inflate(LayoutInflater.from(context), this, true)

    var videoTitle = ""

    val playbackSdf: SimpleDateFormat = SimpleDateFormat("mm:ss")

    // The cast player keeps its RemoteMediaClient private, so it is read by reflection
    val remoteMediaClientProp: KProperty1<CastPlayer, *>? =
        CastPlayer::class.memberProperties.find { it.name == "remoteMediaClient" }

    /**
     * Random per-view id sent as deviceId in each analytics bundle; onCastSessionUnavailable
     * replaces it, so only bundles built afterwards carry the new id.
     */
    var videoSessionId: String = UUID.randomUUID().toString()

    /**
     * Control view bound to the cast player in the constructor; it holds its own media route
     * button, separate from the one in this view's tree.
     */
    var castControlView: PlayerControlView = binding.castControlView

    /**
     * Built during property initialisation, before the constructor body runs, so the constructor
     * and setCurrentPlayer can use it at once.
     */
    private var exoPlayer: ExoPlayer = getExoPlayer()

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
    /**
     * The player that play, pause, seek, rate and remaining-time calls go to: the cast player
     * while a session is active, otherwise exoPlayer. Many members dereference it with !!, so it
     * must be set first, which the constructor does through setCurrentPlayer.
     */
    var actualPlayer: Player? = null
    /**
     * Last source prepared on exoPlayer; setCurrentPlayer prepares it again when playback returns
     * from cast to the local player.
     */
    var currentMediaSource: MediaSource? = null

    var analyticsBundle: VideoAnalyticsBundle? = null
    var playerAnalyticsListener: VideoAnalyticsListener? = null

    var currentCourseId: String? = null
    var currentLectureId: String? = null
    /**
     * Set only when a source is built without a subtitle, so it always holds the bare video URI
     * that selectSubtitleTrack and reloadVideo rebuild from.
     */
    private var videoUri: Uri? = null
    private var castVideoUri: Uri? = null

    var subtitles: List<SubtitlesItem>? = null
    var extendedVideoInterface: ExtendedVideoInterface? = null

    /**
     * Filled by reflection in the IDLE branch of onPlayerStateChanged; selectSubtitleTrack does
     * nothing on cast until that has happened.
     */
    var mediaRemoteClient: RemoteMediaClient? = null

    var onError: ((message: String, throwable: Throwable) -> Unit)? = null

    private var progressDisposable: Disposable? = null
    private var minuteDisposable: Disposable? = null

    /**
     * 0 means no READY has been seen for the current source, and 1 means onVideoStarted has fired
     * and onVideoEnded is pending; buildMediaSource resets it to 0.
     */
    private var completionCounter = 0

    /**
     * Null until the end of the constructor, so the setCurrentPlayer call made there falls back to
     * showing exoPlayer directly.
     */
    var controlDispatcher: ForwardingPlayer? = null

    private fun isCastAvailable(): Boolean {
        var isCastAvailable = false
        // Cast needs Play services and this call to succeed; any exception (no Play services
        // version in the manifest, for one) turns cast off and is logged instead of failing view
        // creation.
        try {
            isCastAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
            CastContext.getSharedInstance(context)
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
        // With cast available, the cast player gets this view as both player and session listener,
        // so onCastSessionAvailable and onCastSessionUnavailable drive all later player switches.
        if (isCastAvailable()) {
            castPlayer = CastPlayer(CastContext.getSharedInstance(context), CastMediaItemConverter()).apply {
                addListener(this@CAExtendedVideoPlayer)
                setSessionAvailabilityListener(this@CAExtendedVideoPlayer)
                castControlView.player = this
            }.also {
                castControlView.findViewById<MediaRouteButton>(R.id.media_route_button)
                    .apply {
                        CastButtonFactory.setUpMediaRouteButton(context, this)
                        // Hide the system bars again when the cast dialog is opened
                        setOnClickListener { this@CAExtendedVideoPlayer.systemUiVisibility = 3846 }
                    }
            }
            // A second route button inside this view's own layout is wired too, apart from the one
            // in castControlView.
            CastButtonFactory.setUpMediaRouteButton(context, findViewById<MediaRouteButton>(R.id.media_route_button))
            // If a cast session already exists when the view is created, playback starts on the
            // cast player; otherwise it starts on the local one.
            setCurrentPlayer(if (castPlayer?.isCastSessionAvailable() == true) castPlayer!! else exoPlayer)
        } else {
            setCurrentPlayer(exoPlayer)
            castControlView.findViewById<MediaRouteButton>(R.id.media_route_button).visibility =
                View.GONE
        }
        playerView.player = exoPlayer
        playerView.useController = true
        playerView.controllerShowTimeoutMs = CONTROLLER_TIMEOUT
        // Showing or hiding the controller refreshes the remaining-time label from the active
        // player, which setCurrentPlayer has set by this point.
        playerView.setControllerVisibilityListener {
            setRemainingTime(actualPlayer!!.currentPosition)
        }
        setOrientationChange(context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        // Whichever player was chosen, exoPlayer ends up with this view as a listener; when cast
        // was chosen, setCurrentPlayer had just removed it.
        exoPlayer.removeListener(this)
        exoPlayer.addListener(this)
        exoNextCustom.setOnClickListener { extendedVideoInterface?.onNextClick(it) }
        // The controls act on the local player through this one (ExoPlayer's ForwardingPlayer).
        controlDispatcher = object : ForwardingPlayer(exoPlayer) {

            override fun seekBack() {
                // Rewind targets 10 000 ms before the current position, e.g. 25 000 becomes 15
                // 000, and never goes before the start.
                seekTo(0, maxOf(0L, currentPosition - DEFAULT_BACKWARD_ADVANCE))
            }

            override fun setPlayWhenReady(playWhenReady: Boolean) {
                Timber.d(
                    "dispatchSetPlayWhenReady(%b)",
                    playWhenReady
                )
                // Resolves to the two-argument helper of the outer class, so play and pause from
                // the controls go to actualPlayer, even during casting, not only to the wrapped
                // exoPlayer.
                setPlayWhenReady(actualPlayer, playWhenReady)
            }

            // This and the other empty overrides below ignore the matching control commands, so
            // prepare, repeat, shuffle, previous, next and speed changes from the controller have
            // no effect.
            override fun prepare() {
            }

            override fun stop() {
                // Stops the wrapped exoPlayer and then ends both timers, because STATE_ENDED will
                // not arrive to dispose them.
                super.stop()
                progressDisposable?.dispose()
                minuteDisposable?.dispose()
            }

            override fun setRepeatMode(repeatMode: Int) {
            }

            override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) {
            }

            // windowIndex is ignored; the outer seekTo seeks within actualPlayer's current item
            // and then resumes playback. The progress timer is disposed because the next READY
            // starts a new one from the new position.
            override fun seekTo(windowIndex: Int, positionMs: Long) {
                progressDisposable?.dispose()
                extendedVideoInterface?.onProgressUpdate(positionMs)
                setRemainingTime(positionMs)
                // Position is narrowed to Int because MediaController.seekTo takes an Int.
                val i = positionMs.toInt()
                this@CAExtendedVideoPlayer.seekTo(i)
                Timber.d("dispatchSeekTo(%d)", i)
            }

            override fun seekForward() {
                // Moves 10 000 ms past the exoPlayer position, e.g. 25 000 becomes 35 000, through
                // the seekTo override above.
                seekTo(0, currentPosition + DEFAULT_FORWARD_ADVANCE)
            }

            override fun seekToPrevious() {
            }

            override fun seekToNext() {
            }

            override fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
            }
        }.also {
            playerView.player = it
        }
    }

    private fun buildMediaSource(videoUri: Uri, subtitleUri: Uri? = null): MediaSource {
        // Resetting the counter makes the next STATE_READY report onVideoStarted for this source.
        completionCounter = 0

        // Plain HTTP loading with 8 s connect and read timeouts, redirects across http and https
        // allowed, and a bandwidth meter notified of each transfer.
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(Util.getUserAgent(context, "galmeNia"))
            .setTransferListener(DefaultBandwidthMeter.Builder(context).build())
            .setConnectTimeoutMs(8000)
            .setReadTimeoutMs(8000)
            .setAllowCrossProtocolRedirects(true)
        val dataSourceFactory = DefaultDataSourceFactory(context, factory)
        val extractorsFactory = DefaultExtractorsFactory()

        Timber.d("VideoUri %s", videoUri.toString())
        var mediaSource: MediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(MediaItem.fromUri(videoUri))

        if (subtitleUri != null) {
            val subtitleFormat = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                .setMimeType("text/vtt")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            // Subtitle load failures end the text stream instead of failing playback, so a broken
            // VTT link leaves the video playing without captions.
            val text: MediaSource = SingleSampleMediaSource.Factory(dataSourceFactory).setTreatLoadErrorsAsEndOfStream(true).createMediaSource(subtitleFormat, TIME_UNSET)
            mediaSource = MergingMediaSource(mediaSource, text)
        } else {
            // Only the video-only build records the URI, so building with a subtitle keeps the
            // base URI that later subtitle switches rebuild from.
            this.videoUri = videoUri
        }
        return mediaSource
    }

    private fun getExoPlayer(): ExoPlayer {

        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        // Adaptive selection chooses among video tracks by measured bandwidth.
        val trackSelector = DefaultTrackSelector(
            context,
            videoTrackSelectionFactory
        )

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        val player = ExoPlayer.Builder(context)
            .setSeekForwardIncrementMs(DEFAULT_FORWARD_ADVANCE)
            .setSeekBackIncrementMs(DEFAULT_BACKWARD_ADVANCE)
            .setTrackSelector(trackSelector)
            .build()

        // The true flag makes the player manage audio focus for these movie-type media attributes.
        player.setAudioAttributes(audioAttributes, true)
        return player
    }

    fun setCurrentPlayer(currentPlayer: Player) {
        // Switching to the player already active would stop and reload it, so such calls return
        // early.
        if (actualPlayer == currentPlayer) return

        val isPlaying: Boolean
        val pos: Long
        if (currentPlayer is CastPlayer) {

            exoPlayer.removeListener(this)
            castPlayer?.addListener(this)

            // Show the controllers, which we did not show previously.
            playerView.player = castPlayer
            // While casting, the controller stays on screen: touch does not hide it and a negative
            // timeout turns off auto-hide.
            playerView.controllerHideOnTouch = false
            playerView.controllerShowTimeoutMs = -1
        } else {
            exoPlayer.addListener(this)
            castPlayer?.removeListener(this)

            // Locally the controller goes through controlDispatcher so its commands get the
            // overrides above; exoPlayer is the fallback before that exists.
            playerView.player = controlDispatcher ?: exoPlayer
            playerView.showController()
            playerView.controllerHideOnTouch = true
            playerView.controllerShowTimeoutMs = CONTROLLER_TIMEOUT
        }

        if (actualPlayer != null) {
            // Position and play intent carry over from the outgoing player unless it had finished.
            // Finished or absent players give TIME_UNSET and paused, so the new player starts from
            // its default position without playing.
            if (actualPlayer?.playbackState != Player.STATE_ENDED) {
                pos = actualPlayer?.currentPosition!!
                isPlaying = actualPlayer?.playWhenReady!!
            } else {
                pos = TIME_UNSET
                isPlaying = false
            }
            // The outgoing player is stopped so the two players never play at once.
            actualPlayer?.stop()
        } else {
            pos = TIME_UNSET
            isPlaying = false
        }

        actualPlayer = currentPlayer

        if (currentPlayer is ExoPlayer) {
            if (currentMediaSource != null) {
                // Returning to local playback prepares the last local source again and seeks to
                // the carried position, e.g. 42 000 ms from the cast session.
                exoPlayer.prepare(currentMediaSource!!)
                exoPlayer.seekTo(pos)
            }
        }

        // loadCastMedia does nothing unless the new player is the cast player; the play intent
        // captured above is then applied to whichever player is now active.
        loadCastMedia(pos).also { setPlayWhenReady(actualPlayer, isPlaying) }
    }

    /**
     * The default URI is read at call time, so calls without arguments use the cast URI from the
     * latest loadVideo. A null URI loads nothing.
     */
    fun loadCastMedia(playbackPositionMs: Long = 0L, videoUri: Uri? = castVideoUri) {
        if (actualPlayer !is CastPlayer) return
        videoUri?.let {
            // A missing lecture id is sent as an empty string and missing subtitles as an empty
            // list.
            CastMediaItemBuilder.build(videoTitle, currentLectureId ?: "", it, subtitles ?: emptyList(), null)
        }?.also {
            (actualPlayer as CastPlayer).setMediaItem(it, playbackPositionMs)
        }
    }

    fun selectSubtitleTrack(subtitleUri: Uri) {
        // Needs a video loaded through a video-only build; otherwise the call does nothing.
        val uri = videoUri ?: return

        if (actualPlayer is CastPlayer) {
            // The subtitle is matched by URL against the non-null subtitle URLs and its index
            // becomes the active track id, e.g. URLs [a, b] with b chosen give 1. An unknown URL,
            // or null subtitles, give -1.
            mediaRemoteClient?.setActiveMediaTracks(
                longArrayOf(
                    subtitles?.map { it.url }
                        ?.filterNotNull()
                        ?.indexOf(subtitleUri.toString())?.toLong() ?: -1L
                )
            )
        } else {
            // Locally the video is rebuilt merged with the chosen VTT file, prepared again and
            // resumed.
            exoPlayer.prepare(buildMediaSource(uri, subtitleUri).also {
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
        // Without a separate cast URL, the cast device is sent the same URI as the local player.
        castVideoUri = castVideoUrl ?: videoUri
        videoName?.let {
            videoTitle = it
        }
        // Ids are overwritten even with null; reloadVideo passes nulls, so a reload starts no
        // analytics session.
        currentCourseId = courseId
        currentLectureId = lectureId
        if (actualPlayer is CastPlayer) {
            extendedVideoInterface?.onVideoStarted()
            // A quality change keeps the cast position; a new video starts at 0.
            val position = if (isQualityChanged)
                castPlayer!!.currentPosition
            else 0L
            loadCastMedia(position, castVideoUri)
        } else {
            // Analytics run only for web links with both course and lecture ids, which the !! in
            // startAnalyticsSession relies on.
            if (ViewUtils.isWebLink(videoUri.toString()) && currentCourseId != null && currentLectureId != null)
                startAnalyticsSession(videoUri.toString(), isQualityChanged)

            // With a quality change both reset flags are false, so the new source keeps the
            // current position and state; otherwise playback starts fresh.
            exoPlayer.prepare(buildMediaSource(videoUri).also {
                currentMediaSource = it
            }, !isQualityChanged, !isQualityChanged)
        }
        // Playback starts at once on either player.
        start()
    }

    fun startAnalyticsSession(videoUrl: String, isQualityChanged: Boolean) {
        // The previous listener is detached first so each session reports through one listener.
        playerAnalyticsListener?.let {
            exoPlayer.removeAnalyticsListener(it)
        }
        // Resolution comes from the visible quality label after a quality change, else from the
        // stored preference used as an index into VideoFormat. Speed uses US symbols and up to two
        // decimals, e.g. 1.0 gives "1" and 1.25 gives "1.25".
        analyticsBundle = VideoAnalyticsBundle(
            courseId = currentCourseId!!,
            lectureId = currentLectureId!!,
            videoResolution = if (isQualityChanged) quality.text.toString() else VideoFormat.values()[PreferencesHelper.videoQuality].value(),
            playbackSpeed = exoPlayer.playbackParameters.speed.let { floatSpeed ->
                DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).apply {
                    roundingMode = RoundingMode.UNNECESSARY
                }.format(floatSpeed)
            },
            url = videoUrl,
            deviceId = videoSessionId
        )
        // A quality switch continues the same viewing, so only a fresh load logs the started
        // event.
        if (!isQualityChanged)
            Analytics.trackEvent("video", "started", analyticsBundle!!.properties.toString())
        playerAnalyticsListener = VideoAnalyticsListener(context, analyticsBundle!!)
        exoPlayer.addAnalyticsListener(playerAnalyticsListener!!)
    }

    fun reloadVideo() {
        videoUri?.let {
            // Reloads the bare video URI on the current player, with the title kept and the course
            // and lecture ids cleared.
            loadVideo(null, null, null, it, castVideoUri)
        }
    }

    fun setQualityText(label: String) {
        quality.text = label
    }

    fun setViewEnabledWithAlpha(isEnabled: Boolean, viewId: Int) {
        val view = findViewById<View>(viewId)
        view.isEnabled = isEnabled
        // Disabled views are dimmed to 40% opacity as well as made inert.
        view.alpha = if (isEnabled) 1f else 0.4f
    }

    fun setViewEnabled(isEnabled: Boolean, view: View) {
        view.isEnabled = isEnabled
    }

    /**
     * Only the four side buttons change; the transport controls stay enabled.
     */
    fun setControlsEnabled(areEnabled: Boolean) {
        setViewEnabled(areEnabled, playbackRate)
        setViewEnabled(areEnabled, quality)
        setViewEnabled(areEnabled, playlist)
        setViewEnabled(areEnabled, subtitle)
    }

    fun setPlaybackRateLabel(label: String, speed: Float) {
        playbackRate.text = label
        // Only speed changes; pitch stays at 1.
        actualPlayer?.playbackParameters = PlaybackParameters(speed, 1f)
    }

    fun setRemainingTime(progress: Long) {
        // Remaining time is duration minus progress, e.g. 200 000 − 50 000 = 150 000 ms, shown as
        // mm:ss (h:mm:ss from an hour on); 00:00 while the duration is unknown.
        val remaining = maxOf(0L, (actualPlayer?.duration!!.takeIf { it != TIME_UNSET } ?: progress) - progress) / 1000
        val remainingTime = if (remaining >= 3600) String.format(Locale.US, "%d:%02d:%02d", remaining / 3600, remaining / 60 % 60, remaining % 60)
            else String.format(Locale.US, "%02d:%02d", remaining / 60, remaining % 60)
        exoDurationCustom.text = remainingTime
    }

    fun setupPlayPauseClick() {
        // Taps on the mask toggle on playWhenReady, so a buffering video that is about to play
        // counts as playing and the tap pauses it.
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
        // Reports play intent rather than actual playback, so it is true while buffering with
        // playWhenReady set.
        return actualPlayer?.playWhenReady ?: false
    }

    override fun pause() {
        progressDisposable?.dispose()
        setPlayWhenReady(actualPlayer, false)
    }

    override fun getDuration(): Int {
        // An unknown duration reports 0 instead of the TIME_UNSET sentinel.
        return if (actualPlayer?.duration == TIME_UNSET)
            0
        else
            actualPlayer?.duration?.toInt()!!
    }

    override fun getCurrentPosition(): Int {
        // Position also reports 0 while the duration is unknown, so the two stay consistent for
        // MediaController users.
        return if (actualPlayer?.duration == TIME_UNSET)
            0
        else
            actualPlayer?.currentPosition?.toInt()!!
    }

    override fun seekTo(pos: Int) {
        Timber.d("seekingTo(%d)", pos)
        // Seeks within the active player's current item, then resumes, so a seek from a paused
        // state also starts playback.
        actualPlayer?.seekTo(actualPlayer?.currentMediaItemIndex!!, pos.toLong())
        start()
    }

    override fun getBufferPercentage() = actualPlayer?.bufferedPercentage!!

    /**
     * Pausing is offered only while playback is wanted.
     */
    override fun canPause() = actualPlayer?.playWhenReady!!

    override fun canSeekBackward() = true

    override fun canSeekForward() = true

    override fun getAudioSessionId() = exoPlayer.audioSessionId

    override fun start() {
        setPlayWhenReady(actualPlayer, true)
    }

    /**
     * Stops and releases the local player, and releases the cast player, which drops this view as
     * its listener.
     */
    fun releasePlayers() {
        // Stopped before release so the player ends playback first.
        exoPlayer.stop()
        exoPlayer.release()
        castPlayer?.setSessionAvailabilityListener(null)
        castPlayer?.release()
    }

    private fun setPlayWhenReady(player: Player?, isPlaying: Boolean) {
        player?.playWhenReady = isPlaying
    }

    companion object {
        /**
         * Controller auto-hide delay in milliseconds for local playback.
         */
        private const val CONTROLLER_TIMEOUT = 1500
        /**
         * Seek step of 10 000 ms each way, used both by the player builder and by the
         * ForwardingPlayer overrides.
         */
        private const val DEFAULT_FORWARD_ADVANCE = 10000L
        private const val DEFAULT_BACKWARD_ADVANCE = 10000L

        // Same value as ExoPlayer's C.TIME_UNSET
        private const val TIME_UNSET = Long.MIN_VALUE + 1
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            extendedVideoInterface?.onPlay()
        } else {
            extendedVideoInterface?.onPause()
        }
    }

    override fun onCastSessionUnavailable() {
        // Re-enables the player's motion transition, which is disabled while casting.
        playerView.findViewById<MotionLayout>(
            R.id.player_motion_layout)?.getTransition(
                R.id.video_transition)?.setEnabled(true)

        // Analytics are re-attached before switching, so local playback resumed from the cast
        // position is tracked.
        playerAnalyticsListener?.let {
            exoPlayer.addAnalyticsListener(it)
        }

        // Local playback after casting is tracked under a new session id.
        refreshVideoSessionId()

        setCurrentPlayer(exoPlayer)

        // Picture-in-picture is allowed again at full opacity, and the controls return to their
        // dark backgrounds.
        pipMode.isEnabled = true
        pipMode.alpha = 1f
        setColorControls(false)
    }

    override fun onCastSessionAvailable() {

        playerView.findViewById<MotionLayout>(R.id.player_motion_layout)?.getTransition(R.id.video_transition)?.setEnabled(false)

        playerAnalyticsListener?.let {
            // Local analytics are detached while the cast device plays, so remote playback does
            // not feed the local analytics listener.
            exoPlayer.removeAnalyticsListener(it)
        }

        // Only castPlayer has this view as session listener, so castPlayer is set whenever this
        // callback runs.
        setCurrentPlayer(castPlayer!!)

        setColorControls(true)
        pipMode.isEnabled = false
        pipMode.alpha = 0.5f

        Analytics.trackEvent("cast", "started", null)
        extendedVideoInterface?.onCastConnected()
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        // Spinner and controls are shown one at a time, never together.
        playerViewProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
        controlsContainer.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    fun setColorControls(isLight: Boolean) {
        // Light button backgrounds during casting, dark ones for local playback.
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

        // Portrait uses the medium size for play and pause and the small size for seek buttons;
        // landscape moves each up one step.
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

        // Portrait fills the width and lets the height follow the aspect ratio; landscape fits the
        // whole frame.
        if (isPortrait)
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        else
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

        exoPlay.setViewHeight(controlsHeight)
        exoPause.setViewHeight(controlsHeight)
        exoFfwd.setViewHeight(controlsSideViewsHeight)
        exoRew.setViewHeight(controlsSideViewsHeight)
    }

    override fun onDetachedFromWindow() {
        // Detaching ends the timers but leaves the players alone; releasePlayers frees them.
        super.onDetachedFromWindow()

        progressDisposable?.dispose()
        minuteDisposable?.dispose()
    }

    fun stopPlayer() {
        actualPlayer?.stop()
        progressDisposable?.dispose()
        minuteDisposable?.dispose()
    }

    override fun onPlayerError(error: PlaybackException) {
        val errorMessage = context.getString(R.string.video_player_generic_error)
        // The map holds the cause and title, plus the video URI when one is known, and is sent as
        // text with the crash report.
        var errorParams = mapOf<String, Any>(
            "exception_cause" to error,
            "video_title" to videoTitle
        )
        videoUri?.let {
            errorParams = errorParams.plus(Pair("video_uri", it))
        }

        Timber.e("onPlayerError %s", error.toString())
        FirebaseCrashlytics.getInstance().recordError(
            error,
            this,
            errorParams.toString()
        )

        // Listeners get the generic localised message, while the full cause stays in the logs.
        onError?.invoke(errorMessage, error)

        // Timers stop because no READY follows an error until playback is restarted.
        progressDisposable?.dispose()
        minuteDisposable?.dispose()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {

            Player.STATE_READY -> {

                // onVideoStarted fires on the first READY after a source is built. It fires again
                // only after an end returns the counter to 0, e.g. when the user seeks back after
                // finishing.
                if (completionCounter == 0) {
                    completionCounter = 1
                    extendedVideoInterface?.onVideoStarted()
                }

                onIsLoadingChanged(false)
                // Both timers restart from the current position on every READY, e.g. after each
                // seek or buffering stall; each start first disposes the old one.
                startProgressTimer()
                startMinuteTimer()
            }

            Player.STATE_ENDED -> {
                // From 1 the counter drops to 0 and onVideoEnded fires; a second ENDED with no
                // READY in between leaves it at -1 and stays silent.
                completionCounter--
                if (completionCounter == 0) {
                    extendedVideoInterface?.onVideoEnded()
                }
                progressDisposable?.dispose()
                minuteDisposable?.dispose()
            }

            Player.STATE_IDLE -> {
                // Only a cast player reads the remote client, which becomes accessible through
                // reflection and is kept for subtitle selection.
                if (actualPlayer is CastPlayer) {
                    this.remoteMediaClientProp?.apply {
                        isAccessible = true
                        mediaRemoteClient = get(castPlayer!!) as RemoteMediaClient
                        // 1: remote player idle
                        if (mediaRemoteClient!!.getPlayerState() == 1) {
                            // A remote idle state ends the video and readies the counter for the
                            // next start.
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
        progressDisposable?.dispose()
        // The timer ends once the time that remained at its start has passed.
        val remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(duration.toLong() - currentPosition)

        // interval emits 0, 1, 2 … once a second on the main thread, and takeUntil completes after
        // emitting the remaining count. The example above gives 151 updates, the first one second
        // after READY.
        progressDisposable = Observable
            .interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .takeUntil { it == remainingSeconds }
            .subscribe {
                extendedVideoInterface?.onProgressUpdate(currentPosition.toLong())
            }
    }

    private fun startMinuteTimer() {
        minuteDisposable?.dispose()
        // Videos of 60 s or less get no minute timer.
        if (TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) > 60) {
            // Whole remaining minutes, rounded down, e.g. 150 000 ms gives 2. Ticks 0, 1 and 2
            // then call onMinuteWatched three times, one, two and three minutes after READY.
            val remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(duration.toLong() - currentPosition)
            minuteDisposable = Observable
                .interval(1, 1, TimeUnit.MINUTES)
                .applySchedulers()
                .takeUntil { it == remainingMinutes }
                .subscribe {
                    extendedVideoInterface?.onMinuteWatched()
                }
        }
    }
}
