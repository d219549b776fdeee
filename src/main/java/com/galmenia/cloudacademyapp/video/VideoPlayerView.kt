/*
 * Declares the operations a video player screen exposes, typed on PlayerEvents through MvpView.
 * Each method pushes one piece of state into the view, such as the title, progress, quality,
 * speed, cast target or media queue.
 */
package com.galmenia.cloudacademyapp.video

import android.net.Uri
import com.galmenia.cloudacademyapp.networking.response.v3.SubtitlesItem
import com.google.android.exoplayer2.MediaItem
import common.PlayerEvents
import mvp.MvpView

interface VideoPlayerView: MvpView<PlayerEvents> {
    fun setTitle(title: String)
    fun setNextLecture(title: String, courseID: String, lectureID: String)
    fun setProgress(progress: Long)
    fun seekTo(position: Int)
    fun setQuality(quality: String, isOffline: Boolean)
    fun setCastUrl(url: Uri)
    fun setControlsHidden(hide : Boolean)
    fun setPlaybackSpeed(speed: String, value: Float)
    fun setCastEnabled(enable: Boolean)
    /**
     * Takes separate URIs for local playback and casting, plus a flag saying whether a quality
     * change triggered the call. The subtitle list may be null or hold null entries.
     */
    fun setVideo(videoName: String, video: Uri, castVideoUrl: Uri, isQualityChanged: Boolean, subtitles: List<SubtitlesItem?>?)
    fun setMediaQueue(mediaQueue: List<MediaItem>)
    fun reset()
    fun setControlType(controlType: String)
}
