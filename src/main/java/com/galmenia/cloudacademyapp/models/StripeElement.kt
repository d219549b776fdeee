package com.galmenia.cloudacademyapp.models

/**
 * A titled row of items shown as one stripe (library, profile, dashboard).
 */
interface StripeElement {
    val items: List<*>?
    var title: String?
    val stripeId: String
}
