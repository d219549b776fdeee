/*
 * Callbacks through which a screen hears that the billing client is ready and how each purchase
 * ended: success with its token, cancel, already owned, or failure with an optional message.
 */
package com.galmenia.cloudacademyapp.billing

/** What CABillingModule reports to its screen. */
interface BillingResultCallback {
    fun billingClientInitialized()
    fun inAppPurchaseSuccessfully(purchaseToken: String)
    fun inAppPurchaseUserCancel()
    fun inAppPurchaseItemAlreadyOwned()
    fun inAppPurchaseFailed(errorMessage: String?)
}
