package premium

import android.app.Activity
import android.content.Context
import auth.AuthIntentFactory
import billing.SubscriptionChecker
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper

/** Takes the user back to the details of the content a screen was opened from. */
object EntityDetailsLauncher {
    fun showEntityDetails(activity: Activity) = activity.finish()

    /**
     * Content the user may not open: a signed-out user signs in, a signed-in one gets the paywall
     * when the content is paywall protected.
     */
    @JvmStatic
    fun launchPermissionRequired(context: Context, actionRequired: String?, isPaywallProtected: Boolean?) {
        val intent = if (PreferencesHelper.isUserAnonymous) AuthIntentFactory.createIntent(context, false, true)
            else SubscriptionChecker.getSubscriptionIntent(context, false, isPaywallProtected == true)
        intent?.let { context.startActivity(it) }
    }
}
