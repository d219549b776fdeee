package com.galmenia.cloudacademyapp.library

/** The profile's name for the one stripe store. */
typealias StripeLibrary = StripeStore
