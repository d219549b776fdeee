/*
 * Checks how Permission2 decides from the stored user data. checkPermission calls one of two
 * callbacks, which check turns into "granted" or "denied: <reason>". One test fills the user data
 * from the replacement server through login and me(), with Rx schedulers made synchronous. The
 * others store NewUserResponse objects directly. A user's own action wins over the company
 * default, and with no action at all only the override can grant.
 */
package app.permissions

import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.Company
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.networking.response.UserAction
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import learningapi.LearningApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Permission2Test {

    /**
     * The assertions rely on the callbacks running before checkPermission returns. An empty result
     * would mean neither callback ran.
     */
    private fun check(permission: Permission2, override: (() -> Boolean)? = null): String {
        var outcome = ""
        permission.checkPermission({ outcome = "granted" }, { outcome = "denied: $it" }, override)
        return outcome
    }

    @After
    fun tearDown() = PreferencesHelper.setUserData(null)

    @Test
    fun theLibraryOpensForTheSignedInUsersCompany() {
        val server = LearningApiServer()
        val service = NetworkService.instance
        // The trampoline schedulers make the network calls and their callbacks run on the calling
        // thread.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        service.init(RuntimeEnvironment.getApplication())
        service.cancelAllCache(cancelToken = true)
        // start returns the server's base URL, which the service then uses for every call.
        service.baseUrl = server.start()
        try {
            service.login("pro@example.com", "pro-secret-1").blockingFirst()
            // me() stores the user data that Permission2 reads.
            service.me().blockingFirst()
            assertEquals("granted", check(Permission2.SHOW_LIBRARY))

            service.login("free@example.com", "free-secret-2").blockingFirst()
            service.me().blockingFirst()
            // The second login replaces the first user's data. The free account's denial carries
            // UNKNOWN_REASON.
            assertEquals("denied: UNKNOWN_REASON", check(Permission2.SHOW_LIBRARY))
        } finally {
            server.stop()
            // The plugins are reset in finally so other tests get the real schedulers even if an
            // assertion fails.
            RxJavaPlugins.reset()
            RxAndroidPlugins.reset()
        }
    }

    @Test
    fun theUsersOwnActionOverridesTheCompanyDefault() {
        // The user action grants SHOW_LIBRARY over the company's NO_LICENSE denial.
        // TRANSLATIONS_ENABLED, set only on the company, is still granted.
        PreferencesHelper.setUserData(NewUserResponse(id = 7,
            defaultCompany = Company(actions = listOf(UserAction("SHOW_LIBRARY", false, "NO_LICENSE"),
                UserAction("TRANSLATIONS_ENABLED", true))),
            userActions = listOf(UserAction("SHOW_LIBRARY", true))))

        assertEquals("granted", check(Permission2.SHOW_LIBRARY))
        assertEquals("granted", check(Permission2.TRANSLATIONS_ENABLED))

        // This is the reverse case: the company grants but the user's own denial wins, with its
        // reason.
        PreferencesHelper.setUserData(NewUserResponse(id = 7,
            defaultCompany = Company(actions = listOf(UserAction("SHOW_LIBRARY", true))),
            userActions = listOf(UserAction("SHOW_LIBRARY", false, "NO_LICENSE"))))
        assertEquals("denied: NO_LICENSE", check(Permission2.SHOW_LIBRARY))
    }

    @Test
    fun withoutAnActionOnlyTheOverrideGrants() {
        assertEquals("denied: UNKNOWN_REASON", check(Permission2.SHOW_LIBRARY))
        // An override returning false still denies with UNKNOWN_REASON; only true grants.
        assertEquals("denied: UNKNOWN_REASON", check(Permission2.SHOW_LIBRARY) { false })
        assertEquals("granted", check(Permission2.SHOW_LIBRARY) { true })
    }
}
