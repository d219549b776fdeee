/*
 * showLoading saves the current text, swaps in the loading text if one was set, disables the
 * button and shows a spinning icon in the text colour; hideLoading undoes each step. Both return
 * early when already in the requested state, so repeated calls don't overwrite the saved text.
 */
package com.galmenia.cloudacademyapp.views

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.google.android.material.button.MaterialButton

/**
 * A button that shows a spinner and a loading text, and takes no clicks, while its action runs.
 */
class ProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MaterialButton(context, attrs, com.google.android.material.R.attr.materialButtonStyle) {

    private var loadingText: CharSequence? = null
    private var idleText: CharSequence? = null
    var isLoading = false
        private set

    fun setLoadingText(text: CharSequence?) {
        loadingText = text
    }

    fun showLoading() {
        if (isLoading) return
        isLoading = true
        idleText = text
        loadingText?.let { text = it }
        isEnabled = false
        // With no icon size set, the spinner takes the text size.
        if (iconSize == 0) iconSize = textSize.toInt()
        icon = CircularProgressDrawable(context).apply {
            setColorSchemeColors(currentTextColor)
            strokeWidth = 2 * resources.displayMetrics.density
            start()
        }
    }

    fun hideLoading() {
        if (!isLoading) return
        isLoading = false
        (icon as? CircularProgressDrawable)?.stop()
        icon = null
        text = idleText
        isEnabled = true
    }
}
