/*
 * Assembles one ExoPlayer MediaItem for casting: the video uri, id and mime type, a metadata block
 * that carries only the title, and one subtitle track for each usable entry.
 */
package castmedia

import android.net.Uri
import com.galmenia.cloudacademyapp.networking.response.v3.SubtitlesItem
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata

/** The media item the Cast player plays: the video with its title and side-loaded subtitles. */
object CastMediaItemBuilder {
    @JvmStatic
    fun build(title: String, id: String, uri: Uri, subtitles: List<SubtitlesItem?>, mimeType: String?): MediaItem =
        MediaItem.Builder().setUri(uri).setMediaId(id).setMimeType(mimeType)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
            .setSubtitleConfigurations(subtitles.filterNotNull().filter { it.url != null }.map {
                // Null entries and entries without a url are filtered out first, so Uri.parse is
                // never given null; each remaining track is declared text/vtt and tagged with the
                // entry's lang, which may itself be null.
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url)).setMimeType("text/vtt").setLanguage(it.lang).build()
            })
            .build()
}
