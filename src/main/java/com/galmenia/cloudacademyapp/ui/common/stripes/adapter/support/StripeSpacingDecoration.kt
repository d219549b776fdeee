package com.galmenia.cloudacademyapp.ui.common.stripes.adapter.support

/** The profile's name for the stripe items' spacing. */
typealias StripeSpacingDecoration = ui.StripeItemDecoration
