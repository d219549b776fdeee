package com.galmenia.cloudacademyapp.util

import com.galmenia.cloudacademyapp.util.storage.FileStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import q6.ConfirmDialogBuilder
import utils.getPrivateCacheRoot
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileStorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun downloadPathsStayInTheDownloadsFolderAndRemovalPrunesEmptyFolders() {
        val root = getPrivateCacheRoot(context)
        val storage = FileStorage.getInstance()

        // A downloadable's path ("/course/lecture/file") is placed under the downloads folder;
        // a path already inside it is kept.
        val lecture = storage.getFile("/course_1/lecture_2/video.mp4", context)
        assertEquals(File(root, "course_1/lecture_2/video.mp4"), lecture)
        assertEquals(lecture, storage.getFile(lecture.path, context))
        assertTrue(lecture.parentFile!!.isDirectory)

        val files = ConfirmDialogBuilder.getInstance()
        files.ensureFile(lecture.path, root.path)
        val subtitles = files.ensureFile(File(lecture.parentFile, "en.vtt").path, root.path)

        // Removing one file keeps its folder while the folder holds another file...
        files.removeFile(lecture.path, context)
        assertFalse(lecture.exists())
        assertTrue(subtitles.exists())
        // ...and removing the last one removes the emptied folders, but not the downloads folder.
        files.removeFile(subtitles.path, context)
        assertFalse(File(root, "course_1").exists())
        assertTrue(root.isDirectory)
    }
}
