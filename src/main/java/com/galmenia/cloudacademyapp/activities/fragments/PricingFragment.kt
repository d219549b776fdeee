package com.galmenia.cloudacademyapp.activities.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.qa.application.R

/**
 * The paywall's pricing page: what a subscription gives, and why the paywall opened when it guards
 * content. Purchases are made through the app store's billing.
 */
class PricingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_pricing, container, false).apply {
            if (requireArguments().getBoolean(PAYWALL_PROTECTED)) {
                findViewById<TextView>(R.id.pricing_message).setText(R.string.pricing_paywall_message)
            }
        }

    companion object {
        private const val RESTORE = "extra-restore"
        private const val PAYWALL_PROTECTED = "isPaywallProtected"

        fun newInstance(restore: Boolean, paywallProtected: Boolean) = PricingFragment().apply {
            arguments = bundleOf(RESTORE to restore, PAYWALL_PROTECTED to paywallProtected)
        }
    }
}
