/*
 * Checks the settings screen's storage section after a 2048-byte file is written under the private
 * cache root. controller.get() gives the activity instance before setup, so getPrivateCacheRoot
 * has a context and the file exists before the screen starts measuring. The bar stays
 * indeterminate until the measurement ends, so the test polls for that before reading the labels.
 */
package com.galmenia.cloudacademyapp.activities.base

import android.os.Looper.getMainLooper
import android.widget.ProgressBar
import android.widget.TextView
import com.qa.application.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.waitUntil
import utils.getPrivateCacheRoot
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun settingsShowTheStorageBarWithTheDownloadsShare() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java)
        // 2048 bytes is 2048 / 1024 = 2.0 KB, the share the label must show.
        File(getPrivateCacheRoot(controller.get()), "course/video.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        val activity = controller.setup().get()
        shadowOf(getMainLooper()).idle()

        val bar = activity.findViewById<ProgressBar>(R.id.storage_progress_bar)
        waitUntil { !bar.isIndeterminate }
        assertEquals("Downloads: 2.0 KB", activity.findViewById<TextView>(R.id.ca_label).text)
        // Only the total used label being non-empty is checked, since its value depends on the
        // device storage.
        assertFalse(activity.findViewById<TextView>(R.id.used_label).text.isNullOrEmpty())
    }
}
