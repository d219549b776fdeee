package com.galmenia.cloudacademyapp.ui.common.stripes.adapter.support

/** The profile's name for the one click listener, with items that may be absent. */
typealias StripeClickListener<T> = ui.ItemClickListener<T?>
