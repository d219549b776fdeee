/*
 * Wraps a titled list of skill entries as a StripeElement whose id is built from the titles.
 */
package com.galmenia.cloudacademyapp.networking.response.v3

import com.galmenia.cloudacademyapp.models.StripeElement

data class SkillItems(
    override val items: List<UserSkillStripeEntry>?,
    override var title: String?,
    override val stripeId: String = title + '-' + (items ?: emptyList()).joinToString(separator = "-") { it.title }

) : StripeElement
