/*
 * Carries a subscription id and purchase token; Jackson writes the id as subscription_id.
 */
package com.galmenia.cloudacademyapp.billing

import com.fasterxml.jackson.annotation.JsonProperty

data class SubscriptionValidationRequest(
        @JsonProperty("subscription_id") val subscriptionId: String,
        val token: String
)
