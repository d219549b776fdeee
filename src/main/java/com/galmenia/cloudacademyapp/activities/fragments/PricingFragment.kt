package com.galmenia.cloudacademyapp.activities.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import billing.SubscriptionChecker
import com.galmenia.cloudacademyapp.billing.BillingResultCallback
import com.galmenia.cloudacademyapp.billing.CABillingModule
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.qa.application.R

/**
 * The paywall's pricing page: what a subscription gives, and why the paywall opened when it guards
 * content. Purchases are made through the app store's billing (CABillingModule, built as
 * BillingActivity builds it); the store's answers are shown on the page.
 */
class PricingFragment : Fragment(), BillingResultCallback {

    private var billingModule: CABillingModule? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pricing, container, false).apply {
            if (requireArguments().getBoolean(PAYWALL_PROTECTED)) {
                findViewById<TextView>(R.id.pricing_message).setText(R.string.pricing_paywall_message)
            }
            billingModule = CABillingModule.Builder(requireContext().applicationContext).withBillingCallback(this@PricingFragment)
                .apply { PreferencesHelper.getUserId()?.let { withDeveloperPayload(it) } }.build()
            // The price the store gave when the app started (LoginCoordinatorActivity stores it).
            PreferencesHelper.getInAppPrice()?.let { findViewById<TextView>(R.id.pricing_price).text = getString(R.string.pricing_price, it) }
            findViewById<View>(R.id.pricing_subscribe).setOnClickListener { billingModule?.startPurchase(requireActivity(), TRIAL_EXPIRED) }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (requireArguments().getBoolean(RESTORE)) restore()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        billingModule?.endConnection()
        billingModule?.setCallback(null)
    }

    /** Stores the token of the subscription the store says the user owns, as BillingActivity does. */
    private fun restore() {
        billingModule?.getSubscriptionPurchaseToken(SubscriptionChecker.subscriptionProductId()) { token ->
            PreferencesHelper.setInAppPurchaseToken(token)
        }
    }

    private fun status(text: String?) {
        view?.findViewById<TextView>(R.id.pricing_status)?.text = text
    }

    override fun billingClientInitialized() {}

    override fun inAppPurchaseSuccessfully(purchaseToken: String) = status(getString(R.string.pricing_purchase_success))

    override fun inAppPurchaseUserCancel() = status(getString(R.string.pricing_purchase_cancelled))

    override fun inAppPurchaseItemAlreadyOwned() {
        status(getString(R.string.pricing_purchase_owned))
        restore()
    }

    override fun inAppPurchaseFailed(errorMessage: String?) = status(getString(R.string.pricing_purchase_failed, errorMessage.orEmpty()))

    companion object {
        private const val RESTORE = "extra-restore"
        private const val PAYWALL_PROTECTED = "isPaywallProtected"

        /** The app keeps no trial state: it sells the subscription without a trial (SubscriptionChecker's product). */
        private const val TRIAL_EXPIRED = true

        fun newInstance(restore: Boolean, paywallProtected: Boolean) = PricingFragment().apply {
            arguments = bundleOf(RESTORE to restore, PAYWALL_PROTECTED to paywallProtected)
        }
    }
}
