/*
 * Runs the skill workers through NetworkService's cache-or-worker calls against the learning API
 * replacement. Before each test, setUp signs in a pro user and records one graded session on quiz
 * config 301. The await helper subscribes on the io scheduler and idles the Robolectric main
 * looper until the observable finishes, because WorkManager starts the worker on the main thread.
 * The third test builds a UserSkillWorker by hand from the WorkManagerImpl singleton's pieces and
 * calls buildSkillsResult directly, to check how chart points before a start date are trimmed.
 */
package com.galmenia.cloudacademyapp.synchronizer.workers

import org.junit.Rule
import testing.LearningApiRule
import testing.startWorkers
import android.os.Looper.getMainLooper
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.workDataOf
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionCreationRequest
import com.galmenia.cloudacademyapp.networking.request.`object`.SessionUploadRequest
import com.galmenia.cloudacademyapp.networking.response.v3.UserSkillStripeEntry
import com.galmenia.cloudacademyapp.networking.response.v4.ChartEntry
import com.galmenia.cloudacademyapp.networking.response.v4.ChartLine
import com.galmenia.cloudacademyapp.networking.response.v4.QuizConfigEntry
import com.galmenia.cloudacademyapp.networking.response.v4.SkillsResult
import com.galmenia.cloudacademyapp.networking.response.v4.UserSkills
import com.galmenia.cloudacademyapp.util.DateUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The skill workers as NetworkService starts them, against the learning API replacement. */
@RunWith(RobolectricTestRunner::class)
class SkillWorkersTest {
    /**
     * await subscribes on Schedulers.io() and idles the main looper between polls, so the io work
     * here is not run inline on the test thread.
     */
    @get:Rule val api = LearningApiRule(trampolineIo = false)
    private val service = NetworkService.instance

    @Before
    fun setUp() {
        // Workers are started before the service is initialised and before any worker request
        // below is made.
        startWorkers()
        service.init(RuntimeEnvironment.getApplication())
        // Clearing the cache and token makes each test start signed out with nothing cached.
        // Otherwise a key such as "userSkills-compute-1" could be served without the worker
        // running.
        service.cancelAllCache(cancelToken = true)
        service.login("pro@example.com", "pro-secret-1").blockingFirst()
        // One graded session of the compute quiz, answered wrong.
        val session = service.createSession("study", SessionCreationRequest(quizConfigId = 301)).blockingFirst()
        // The answer map sends question 1 the single choice -1. The first test expects this to
        // give a score series of [0] and one session entry.
        service.uploadSession(SessionUploadRequest(session.id, mapOf(1 to listOf(-1)))).blockingFirst()
    }

    /** WorkManager starts a worker on the main thread: the looper runs while the caller waits. */
    private fun <T> await(source: Observable<T>): T {
        // test() subscribes at once; observer.await returns true only after the source has
        // terminated within the 20 ms window.
        val observer = source.subscribeOn(Schedulers.io()).test()
        // Each poll that times out lets queued main-thread work run, which is where the worker is
        // started.
        while (!observer.await(20, TimeUnit.MILLISECONDS)) shadowOf(getMainLooper()).idle()
        // single() fails the test if the source emitted no value or more than one.
        return observer.assertNoErrors().values().single()
    }

    @Test
    fun userSkillWorkerChartsTheSkillsScoreAndSessions() {
        val result = await(service.fromCacheOrStartWorker("userSkills-compute-1", SkillsResult::class.java,
            UserSkillWorker::class.java, workDataOf("slug" to "compute", "user_id" to 1)))

        assertEquals("Compute", result.skillTitle)
        // The one wrong answer gives a single score point of 0.
        assertEquals(listOf(0), result.scoreData.series.map { it.entryData })
        // The extra chart carries the session as a QuizConfigEntry, so the cast fails if a
        // different entry type comes back.
        val session = result.extraData.series.single().entryData as QuizConfigEntry
        assertEquals("Compute Quiz", session.entityTitle)
    }

    @Test
    fun skillNavigationWorkerFetchesTheSubskills() {
        // This is the list variant: the worker's output is read as a list of UserSkillStripeEntry
        // rather than a single object.
        val entries = await(service.fromCacheOrStartListWorker("userSubskills-compute-1", UserSkillStripeEntry::class.java,
            SkillNavigationWorker::class.java, workDataOf("slug" to "compute", "node_types" to "subskill", "user_id" to 1)))

        assertTrue(entries.isNotEmpty())
        // Each subskill's slug is expected to carry its parent slug "compute-" as a prefix.
        assertTrue(entries.all { it.slug.startsWith("compute-") })
    }

    @Test
    fun aTrimmedChartKeepsItsNewestPoint() {
        // Only the WorkManagerImpl singleton's configuration, executors, database and processor
        // are borrowed to satisfy WorkerParameters. The worker is never enqueued, so
        // buildSkillsResult runs synchronously on the test thread.
        val wm = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())
        val worker = UserSkillWorker(RuntimeEnvironment.getApplication(), WorkerParameters(UUID.randomUUID(), Data.EMPTY,
            emptyList(), WorkerParameters.RuntimeExtras(), 0, wm.configuration.executor, wm.workTaskExecutor,
            wm.configuration.workerFactory, WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor)))
        // Seconds in one day, matching the second-based timestamps below.
        val day = 86400L
        val start = "2024-01-10T00:00:00Z"
        // parse gives milliseconds; dividing by 1000 puts the start on the same second scale as
        // ChartEntry's timestamps.
        val startSeconds = DateUtils.getDateFormatComplete().parse(start).time / 1000
        // Six points, three of them before the start date.
        val points = (-3L..2L).map { ChartEntry("d$it", 10 * it.toInt() + 50, startSeconds + it * day + 1) }
        // Both lines share the same points, so the score chart and the extra chart must be trimmed
        // the same way.
        val detail = UserSkills("Compute", "skill", 1, "compute", listOf(ChartLine(points, "score", "70"), ChartLine(points, "extra", "6")))

        val result = worker.buildSkillsResult(start, detail)

        assertEquals(listOf(40, 50, 60, 70), result.scoreData.series.map { it.entryData })
        assertEquals(listOf(40, 50, 60, 70), result.extraData.series.map { it.entryData })
    }
}
