package app.permissions

import com.galmenia.cloudacademyapp.networking.response.UserAction
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper

enum class Permission2(private val permissionKey: String) {

    SHOW_LIBRARY("SHOW_LIBRARY"),
    TRANSLATIONS_ENABLED("TRANSLATIONS_ENABLED");

    /**
     * check for permission for a given permission, looking at the default company actions and the user actions
     *
     * @param overrideCondition when it returns true the permission is granted without looking at the actions
     */
    fun checkPermission(
        onPermissionGranted: () -> Unit,
        onPermissionDenied: (String) -> Unit,
        overrideCondition: (() -> Boolean)? = null
    ) {

        val userData = PreferencesHelper.getUserData()

        // The override is checked first, so a true result grants access even with no stored user
        // data.
        if (overrideCondition?.invoke() == true) {
            onPermissionGranted()
        } else {
            val defaultCompanyActions = userData?.defaultCompany?.actions ?: listOf<UserAction>()
            val userActions = userData?.userActions ?: listOf<UserAction>()
            // Company actions come first, so a user action for the same key overrides the company
            // one.
            val listActions = defaultCompanyActions + userActions

            // the last matching action wins
            val action: UserAction? = listActions.filter { it.action.contentEquals(permissionKey) }.lastOrNull()

            // No matching action denies with "UNKNOWN_REASON".
            val active = action?.active ?: false
            val reason = action?.reason ?: "UNKNOWN_REASON"

            return if (active.not()) {
                onPermissionDenied(reason)
            } else {
                onPermissionGranted()
            }
        }
    }
}
