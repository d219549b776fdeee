package billing

import android.os.Bundle
import com.galmenia.cloudacademyapp.activities.NavigationStyledActivity
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.billing.BillingResultCallback
import com.galmenia.cloudacademyapp.billing.CABillingModule

open class BillingActivity : NavigationStyledActivity(), BillingResultCallback {

    /**
     * Null until onCreate builds it. Subclasses can read it but cannot replace it.
     */
    protected var billingModule: CABillingModule? = null
        private set

    // Called once the billing client has finished initializing
    protected open fun onBillingClientReady() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize Billing Client
        billingModule = CABillingModule.Builder(applicationContext)
            .withBillingCallback(this)
            .build()
        // Check if the user ID exists in storage, propagate to module if so
        PreferencesHelper.getUserId()?.let {
            billingModule?.setUserId(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The connection is ended first. The callback is then cleared so late billing events don't
        // reach this destroyed activity.
        billingModule?.endConnection()
        billingModule?.setCallback(null)
    }

    override fun inAppPurchaseSuccessfully(purchaseToken: String) {}

    override fun inAppPurchaseUserCancel() {}

    override fun inAppPurchaseItemAlreadyOwned() {
        // Store the purchase token of the already owned subscription in preferences
        billingModule?.getSubscriptionPurchaseToken(SubscriptionChecker.subscriptionProductId()) { token ->
            PreferencesHelper.setInAppPurchaseToken(token)
        }
    }

    override fun inAppPurchaseFailed(errorMessage: String?) {}

    /**
     * Forwards the module's ready signal to the hook that subclasses override.
     */
    override fun billingClientInitialized() {
        onBillingClientReady()
    }


}
