package app.permissions

import com.galmenia.cloudacademyapp.networking.response.Company
import com.galmenia.cloudacademyapp.networking.response.NewUserResponse
import com.galmenia.cloudacademyapp.networking.response.UserAction
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Permission2Test {

    private fun check(permission: Permission2, override: (() -> Boolean)? = null): String {
        var outcome = ""
        permission.checkPermission({ outcome = "granted" }, { outcome = "denied: $it" }, override)
        return outcome
    }

    @After
    fun tearDown() = PreferencesHelper.setUserData(null)

    @Test
    fun theUsersOwnActionOverridesTheCompanyDefault() {
        PreferencesHelper.setUserData(NewUserResponse(id = 7,
            defaultCompany = Company(actions = listOf(UserAction("SHOW_LIBRARY", false, "NO_LICENSE"),
                UserAction("TRANSLATIONS_ENABLED", true))),
            userActions = listOf(UserAction("SHOW_LIBRARY", true))))

        assertEquals("granted", check(Permission2.SHOW_LIBRARY))
        assertEquals("granted", check(Permission2.TRANSLATIONS_ENABLED))

        PreferencesHelper.setUserData(NewUserResponse(id = 7,
            defaultCompany = Company(actions = listOf(UserAction("SHOW_LIBRARY", true))),
            userActions = listOf(UserAction("SHOW_LIBRARY", false, "NO_LICENSE"))))
        assertEquals("denied: NO_LICENSE", check(Permission2.SHOW_LIBRARY))
    }

    @Test
    fun withoutAnActionOnlyTheOverrideGrants() {
        assertEquals("denied: UNKNOWN_REASON", check(Permission2.SHOW_LIBRARY))
        assertEquals("denied: UNKNOWN_REASON", check(Permission2.SHOW_LIBRARY) { false })
        assertEquals("granted", check(Permission2.SHOW_LIBRARY) { true })
    }
}
