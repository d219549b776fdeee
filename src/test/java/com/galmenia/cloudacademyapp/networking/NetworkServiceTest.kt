/*
 * Exercises NetworkService directly, with no UI: sign-in and token storage, rejection of a wrong
 * password, refresh of an expired token and a refused refresh, an entity served from disk when the
 * server is down, a GraphQL products page, and the downloadables list kept on disk. Most tests use
 * the singleton, which setUp initializes and clears. The cache and downloads tests also build a
 * second NetworkService on the same application to play a restarted process reading what the first
 * one wrote. Disk writes are posted to the main looper, so the tests idle it before that second
 * instance reads.
 */
package com.galmenia.cloudacademyapp.networking

import org.junit.Rule
import testing.LearningApiRule
import android.os.Looper.getMainLooper
import org.robolectric.RuntimeEnvironment
import com.galmenia.cloudacademyapp.downloads.model.entity.CourseDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/**
 * NetworkService against the learning API replacement on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    @get:Rule val api = LearningApiRule()
    private val service = NetworkService.instance

    @Before
    fun setUp() {
        // init is given the application before any call, and the cache is cleared because the
        // singleton is shared across tests.
        service.init(RuntimeEnvironment.getApplication())
        service.cancelAllCache(cancelToken = true)
    }

    @Test
    fun signInThenMe() {
        val login = service.login("pro@example.com", "pro-secret-1").blockingFirst()

        // The token is kept both on the service and in preferences, and the two must match.
        assertEquals(login.token, service.token)
        assertEquals(login.token, PreferencesHelper.token)
        val me = service.me().blockingFirst()
        assertEquals("Paula", me.firstName)
        assertTrue(me.hasSubscription)
        // Loading me is what stores the user id in preferences.
        assertEquals("1", PreferencesHelper.getUserId())
    }

    @Test
    fun wrongPasswordIsRejected() {
        // blockingFirst rethrows the stream's error; only HttpException is caught, so any other
        // failure still fails the test.
        try {
            service.login("pro@example.com", "not-the-password").blockingFirst()
            fail("signed in with a wrong password")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
        // A failed sign-in stores no token in either place.
        assertNull(service.token)
        assertNull(PreferencesHelper.token)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() {
        // A lifetime of 0 issues a token that is already expired; it is set back to 3600 so the
        // token issued on refresh stays valid.
        api.server.tokenLifetimeSeconds = 0
        val expired = service.login("free@example.com", "free-secret-2").blockingFirst().token
        api.server.tokenLifetimeSeconds = 3600

        // me succeeding with an expired token shows the service refreshed and retried the call on
        // its own.
        val me = service.me().blockingFirst()

        assertEquals("Frank", me.firstName)
        // The new token replaces the expired one, both on the service and in preferences.
        assertNotEquals(expired, service.token)
        assertEquals(service.token, PreferencesHelper.token)
    }

    @Test
    fun aRefusedRefreshLeavesTheCallUnauthorized() {
        api.server.tokenLifetimeSeconds = 0
        val expired = service.login("free@example.com", "free-secret-2").blockingFirst().token
        // A refresh token the server will not accept, while the lifetime stays at 0, so the call
        // cannot recover.
        PreferencesHelper.refreshToken = "revoked"

        try {
            service.me().blockingFirst()
            fail("read me with an expired token")
        } catch (e: HttpException) {
            assertEquals(401, e.code())
        }
        // After the refused refresh the service still holds the expired token.
        assertEquals(expired, service.token)
    }

    @Test
    fun entityIsServedFromTheDiskCacheWhenTheNetworkFails() {
        service.login("pro@example.com", "pro-secret-1").blockingFirst()
        // The online fetch is what fills both the memory and the disk cache.
        val online = service.userEntityDetail(StripeType.COURSE.toString(), "201", false).blockingFirst()
        // the disk write is queued on the main thread
        shadowOf(getMainLooper()).idle()
        api.server.stop()

        // a new process: empty memory cache, same disk
        val restarted = NetworkService()
        restarted.init(RuntimeEnvironment.getApplication())
        // Points the new instance at the same, now stopped, server, so its request really fails
        // instead of going elsewhere.
        restarted.baseUrl = service.baseUrl
        val offline = restarted.userEntityDetail(StripeType.COURSE.toString(), "201", false).blockingFirst()

        assertEquals(online.title, offline.title)
        // The entity read offline keeps its compound id as well as its title.
        assertEquals("201", offline.compoundId?.entityId)
    }

    @Test
    fun productsPageComesThroughGraphQl() {
        // With these arguments the page holds one product while total reports two, so total counts
        // more than the returned page.
        val page = service.getProducts(1, 1, "learning_path", null).blockingFirst()

        assertEquals(2, page.total)
        assertEquals(listOf("cloud-security"), page.products.map { it.slug })
    }

    @Test
    fun aDownloadableSavedAgainAfterAReloadKeepsOneEntry() {
        val course = Entity(compoundId = CompoundID("201", "course"), title = "Virtual Machines Explained")
        // Starts from an empty downloads list, since the singleton's list survives between tests.
        service.clearDownloadsCache()
        service.saveDownloadable(CourseDownloadable(course, 0)).blockingFirst()
        // the next read parses the stored list again, into new objects
        service.clearTemporaryDownloadCache()

        val saved = service.saveDownloadable(CourseDownloadable(course, 0)).blockingFirst()

        // Entries are matched by tag, built from the class name and the entity id, so re-saving an
        // equal course after a reload replaces the entry instead of adding one.
        assertEquals(1, saved.count { it.tag == "CourseDownloadable_201" })
    }

    @Test
    fun savesInARowReachTheDiskInOrderAndLeaveAnEarlierListAsItWas() {
        fun course(id: String) = CourseDownloadable(Entity(compoundId = CompoundID(id, "course"), title = "Course $id"), 0)
        service.clearDownloadsCache()
        service.saveDownloadable(course("201")).blockingFirst()
        // A list handed out before the next save, used to check that the save does not change it.
        val earlier = service.getDownloadables().blockingFirst()

        service.saveDownloadable(course("202")).blockingFirst()
        // The second save leaves the earlier list with just its one entry.
        assertEquals(listOf("CourseDownloadable_201"), earlier.map { it.tag })
        // both disk writes are queued on the main thread; a new process reads the last one
        shadowOf(getMainLooper()).idle()
        // A fresh instance has no memory cache, so it reads the last disk write and shows the two
        // saves in order.
        val restarted = NetworkService().apply { init(RuntimeEnvironment.getApplication()) }
        assertEquals(listOf("CourseDownloadable_201", "CourseDownloadable_202"),
            restarted.getDownloadables().blockingFirst().map { it.tag })
    }
}
