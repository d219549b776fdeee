package com.galmenia.cloudacademyapp.library

import com.galmenia.cloudacademyapp.models.StripeElement

/**
 * Hands a stripe from the screen that lists it to LibraryStripeContentFragment, which reads it by
 * the stripe's id (StripeElement.stripeId).
 */
class StripeStore private constructor() {
    private val stripes = HashMap<String, StripeElement>()

    fun put(stripe: StripeElement) {
        stripes[stripe.stripeId] = stripe
    }

    /** The profile's name for put. */
    fun store(stripe: StripeElement) = put(stripe)

    fun get(id: String): Any? = stripes[id]

    companion object {
        private val instance = StripeStore()

        @JvmStatic
        fun getInstance() = instance

        /** The profile's name for getInstance. */
        fun get() = instance
    }
}
