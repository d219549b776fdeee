package com.galmenia.cloudacademyapp.util

import android.view.View

object ViewAnimator {

    /** Fades the view out, then takes it out of the layout with its opacity restored. */
    @JvmStatic
    fun hide(view: View) {
        view.animate().alpha(0f).setDuration(200).withEndAction {
            view.gone()
            view.alpha = 1f
        }
    }
}
