package com.galmenia.cloudacademyapp.widget

/** What the home-screen widget shows; Preferences stores it by ordinal. */
enum class WidgetMode {
    CONTINUE_STUDYING,
    TRAINING_PLAN
}
