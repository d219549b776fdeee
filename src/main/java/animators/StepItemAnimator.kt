package animators

import androidx.recyclerview.widget.DefaultItemAnimator

/** Animates the steps of a learning path; a step whose progress changes is redrawn in place, without a fade. */
class StepItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
