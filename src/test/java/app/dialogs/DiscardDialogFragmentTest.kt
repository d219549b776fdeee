/*
 * Runs the leave-exam dialog on a Robolectric activity with Rx schedulers under test control.
 * Computation time runs on a TestScheduler, so the countdown moves only when the test advances it.
 * Io and main-thread work run at once on trampoline. The check ends with the action the listener
 * receives.
 */
package app.dialogs

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.qa.application.R
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiscardDialogFragmentTest {

    @After
    fun tearDown() {
        // Puts back the default scheduler hooks so later tests get the real schedulers.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    @Test
    fun anExamCountsDownItsTimeAndReportsTheChoice() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // 90 seconds are left, shown as 01:30. The lowercase type "exam" reaches the listener as
        // "Exam".
        val dialog = DiscardDialogFragment.create(CompoundID("42", "exam"), true, 90)
        val chosen = mutableListOf<Pair<Pair<String, String>, Int>>()
        dialog.setActionListener { entity, action -> chosen.add(entity to action) }

        dialog.show(activity.supportFragmentManager, "discard")
        // Drains pending main-looper work so the fragment's view exists before it is read.
        shadowOf(getMainLooper()).idle()
        val view = dialog.requireView()
        assertEquals("Leave this Exam?", view.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("You have 01:30 left to finish.", dialog.dialogDescription.text.toString())

        // Two virtual seconds pass: 90 - 2 = 88 seconds, shown as 01:28.
        clock.advanceTimeBy(2, TimeUnit.SECONDS)
        assertEquals("You have 01:28 left to finish.", dialog.dialogDescription.text.toString())

        view.findViewById<View>(R.id.continue_container).performClick()
        // A tap on continue_container reports CONTINUE_LATER for the entity.
        assertEquals(listOf(("42" to "Exam") to DiscardDialogFragment.CONTINUE_LATER), chosen)
    }
}
