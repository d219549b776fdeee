package com.galmenia.cloudacademyapp.networking.response.v3

import com.galmenia.cloudacademyapp.models.StripeElement
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * One stripe of a curation: a titled list of entities.
 */
data class StripesItem(
    val id: Int? = null,
    override var title: String? = null,
    override val items: List<Entity>? = null,
    val dynamicType: String? = null
) : StripeElement {
    override val stripeId: String
        @JsonIgnore get() = id.toString()
}
