/*
 * Checks VideoCoordinator.mergePlayerSources when a downloaded lecture's entity is refreshed. The
 * fresh entity's sources come first, a stored local file path is kept after them, and the stored
 * remote address is dropped.
 */
package app.video

import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.networking.response.v3.Player
import com.galmenia.cloudacademyapp.networking.response.v3.SourcesItem
import org.junit.Assert.assertEquals
import org.junit.Test

/** Refreshing a downloaded lecture's stored entity. */
class VideoCoordinatorTest {

    @Test
    fun refreshedSourcesKeepTheDownloadedFileAndDropTheStaleSignedAddress() {
        // The stored entity holds the old signed address and the downloaded file's local path,
        // both at 360p.
        val stored = Entity(player = Player(sources = listOf(
            SourcesItem("https://cdn.example/211.mp4?sig=old", "video/mp4", "360p"),
            SourcesItem("/data/files/course/201/lecture/211/211.mp4_360p", "video/mp4", "360p"))))
        val fresh = Entity(player = Player(sources = listOf(SourcesItem("https://cdn.example/211.mp4?sig=new", "video/mp4", "360p"))))

        // isLecture is true, which is the lecture case this merge covers here.
        val merged = VideoCoordinator.mergePlayerSources(stored, fresh, isLecture = true)

        // Order matters: the fresh address comes first, then the local file.
        assertEquals(listOf("https://cdn.example/211.mp4?sig=new", "/data/files/course/201/lecture/211/211.mp4_360p"),
            merged.player!!.sources!!.map { it!!.src })
        // a stored entity without a downloaded file adds nothing
        assertEquals(fresh.player!!.sources, VideoCoordinator.mergePlayerSources(fresh, fresh, isLecture = true).player!!.sources)
    }
}
