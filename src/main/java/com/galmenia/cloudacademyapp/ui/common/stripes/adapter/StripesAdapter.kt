package com.galmenia.cloudacademyapp.ui.common.stripes.adapter

/** The profile's name for the one stripes adapter. */
typealias StripesAdapter = adapters.StripesAdapter
