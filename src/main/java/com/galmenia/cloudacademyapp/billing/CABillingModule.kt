/*
 * Wraps the Play Billing client for one subscription product that comes in trial and no-trial
 * variants, and reports outcomes through a BillingResultCallback rather than return values. The
 * constructor opens the connection. startPurchase then looks up the SKU that the trial flag picks
 * and launches the store's purchase screen, whose outcome comes back through onPurchasesUpdated.
 * getSubscriptionPurchaseToken finds the token of an existing purchase, and createValidationToken
 * packs a token with the matching SKU id into a SubscriptionValidationRequest. Failing response
 * codes funnel into consumeBillingResultError, which maps each one to a cancel, already-owned or
 * failure callback.
 */
package com.galmenia.cloudacademyapp.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Built only through Builder. Creating it starts the billing connection at once; the callback
 * hears billingClientInitialized once the store answers.
 */
class CABillingModule private constructor(
        val context: Context
) : PurchasesUpdatedListener, BillingClientStateListener {

    private var userId = ""
    var billingClient: BillingClient
    private var callback: BillingResultCallback? = null

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun setCallback(callback: BillingResultCallback?) {
        this.callback = callback
    }

    fun endConnection() = billingClient.endConnection()

    /**
     * Runs inside the constructor, before Builder.build assigns callback and userId, so setup
     * completion reaches only a callback that is set by the time the store answers.
     */
    init {
        val purchaseUpdates: PurchasesUpdatedListener = this
        val builder: BillingClient.Builder = BillingClient.newBuilder(context)
        builder.setListener(purchaseUpdates)
        builder.enablePendingPurchases()
        billingClient = builder.build()
        billingClient.startConnection(this)
    }

    /**
     * USER_CANCELED and ITEM_ALREADY_OWNED get their own callbacks. Any other code, including OK
     * when it is routed here, becomes inAppPurchaseFailed with the client's debug message. With no
     * callback set, the error is dropped.
     */
    fun consumeBillingResultError(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                callback?.inAppPurchaseUserCancel()
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                callback?.inAppPurchaseItemAlreadyOwned()
            }
            else -> {
                callback?.inAppPurchaseFailed(billingResult.debugMessage)
            }
        }
    }

    companion object {
        const val SUBSCRIPTION_ID = "com.galmenia.subscription.professional.79.no_trial"
        const val SUBSCRIPTION_TRIAL_ID = "com.galmenia.subscription.professional.79.trial"

        fun createValidationToken(purchaseToken: String, isTrialExpired: Boolean): SubscriptionValidationRequest {
            // A trial that has not expired selects the trial SKU; an expired one selects the
            // no-trial SKU. The SKU query and the purchase flow choose the same way.
            val subscriptionId = if (isTrialExpired) SUBSCRIPTION_ID else SUBSCRIPTION_TRIAL_ID
            return SubscriptionValidationRequest(subscriptionId, purchaseToken)
        }
    }

    /**
     * Looks through the user's subscription purchases for one that lists productId. A match sends
     * its token to both the module callback and successCallback. No match reports a failure, and a
     * non-OK query goes through the error mapping.
     */
    fun getSubscriptionPurchaseToken(productId: String, successCallback: ((String) -> Unit)?) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
                // Code 0 is BillingResponseCode.OK.
                if(billingResult.responseCode == 0) {
                    // The first purchase listing the product wins.
                    val activeTrialSubscription = purchases.firstOrNull {
                        it.products.contains(productId)
                    }
                    if(activeTrialSubscription != null) {
                        callback?.inAppPurchaseSuccessfully(activeTrialSubscription.purchaseToken)
                        successCallback?.invoke(activeTrialSubscription.purchaseToken)
                    } else {
                        callback?.inAppPurchaseFailed("Purchase not found.")
                    }
                } else {
                    consumeBillingResultError(billingResult)
                }
            }
        })
    }

    /**
     * Only the first purchase's token is reported. An OK result with a null or empty list falls
     * through to the error mapping and ends up as inAppPurchaseFailed.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == 0 && !purchases.isNullOrEmpty()) {
            callback?.inAppPurchaseSuccessfully(purchases.first().purchaseToken)
        } else {
            consumeBillingResultError(billingResult)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Failed setup results are not passed to the callback.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) callback?.billingClientInitialized()
    }
    /**
     * A lost connection is neither reported nor reopened here.
     */
    override fun onBillingServiceDisconnected() {}

    /**
     * Asks for the single SKU the trial flag selects, e.g. isTrialExpired = true queries
     * SUBSCRIPTION_ID, and hands the raw result to onResult.
     */
    fun querySkuDetails(isTrialExpired: Boolean, onResult: (BillingResult, List<SkuDetails>?) -> Unit) {
        val subscriptionId: String = if(isTrialExpired) SUBSCRIPTION_ID else SUBSCRIPTION_TRIAL_ID

        val query = SkuDetailsParams.newBuilder().run {
            setSkusList(listOf(subscriptionId))
            setType(BillingClient.SkuType.SUBS)
            build()
        }
        billingClient.querySkuDetailsAsync(query, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                onResult(billingResult, skuDetailsList)
            }
        })
    }

    /** Queries the subscriptions' details (prices and offers) from the store. */
    fun queryProductDetails(productIds: List<String>, onResult: (BillingResult, List<ProductDetails>) -> Unit) {
        // Each id becomes a subscription-type product entry in one batched query, and onResult
        // gets the store's answer unchanged.
        val products = productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), onResult)
    }

    /**
     * Only launches the flow; the purchase outcome arrives later through onPurchasesUpdated. A
     * failed SKU lookup goes through the error mapping instead.
     */
    fun startPurchase(activity: Activity, isTrialExpired: Boolean) {
        querySkuDetails(isTrialExpired) { billingResult, skuDetailsList ->
            if(billingResult.responseCode == 0) {
                val flowParams = BillingFlowParams.newBuilder().run {
                    // The query named a single SKU, so the first entry is that SKU.
                    setSkuDetails(skuDetailsList!!.first())
                    // The user id is attached to the purchase flow
                    setObfuscatedAccountId(userId)
                    build()
                }
                billingClient.launchBillingFlow(activity, flowParams)
            } else {
                consumeBillingResultError(billingResult)
            }
        }
    }

    /**
     * callback is lateinit, so build throws UninitializedPropertyAccessException unless
     * withBillingCallback ran first. Without withDeveloperPayload, the module's user id is left
     * empty.
     */
    class Builder(val context: Context) {
        lateinit var callback: BillingResultCallback
        var userId: String? = null

        fun withBillingCallback(callback: BillingResultCallback): Builder {
            this.callback = callback
            return this
        }

        fun withDeveloperPayload(devPayload: String): Builder {
            this.userId = devPayload
            return this
        }

        fun build(): CABillingModule {
            val billing = CABillingModule(context)
            billing.callback = callback
            billing.userId = userId ?: ""
            return billing
        }
    }

}
