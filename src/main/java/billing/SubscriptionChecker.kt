package billing

import android.content.Context
import android.content.Intent
import com.galmenia.cloudacademyapp.activities.PricingActivity
import com.galmenia.cloudacademyapp.billing.CABillingModule
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper

/**
 * The user's entitlement, as the platform last reported it for the signed-in user
 * (NetworkService.me keeps it), and the store's subscription products.
 */
object SubscriptionChecker {

    @JvmStatic
    fun hasValidSubscription(): Boolean = PreferencesHelper.getUserData()?.hasSubscription == true

    /** The user belongs to a company account. */
    @JvmStatic
    fun isEnterprise(): Boolean = PreferencesHelper.getUserData()?.defaultCompany?.account != null

    /** The subscription the store sells without a trial. */
    @JvmStatic
    fun subscriptionProductId(): String = CABillingModule.SUBSCRIPTION_ID

    @JvmStatic
    fun getProductIds(): List<String> = listOf(CABillingModule.SUBSCRIPTION_ID, CABillingModule.SUBSCRIPTION_TRIAL_ID)

    /**
     * The paywall (PricingActivity): [restore] offers to restore a purchase; [paywallProtected]
     * marks content the user may not open without a subscription; content that is not needs no
     * paywall (null).
     */
    @JvmStatic
    fun getSubscriptionIntent(context: Context, restore: Boolean, paywallProtected: Boolean): Intent? =
        if (!paywallProtected) null else PricingActivity.createIntent(context, restore).putExtra("isPaywallProtected", paywallProtected)
}
