/*
 * Sets the banner's whole look in its constructor, so a layout needs no attributes for its text,
 * colours, gravity or padding.
 */
package com.galmenia.cloudacademyapp.viewcomponents

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.qa.application.R

/**
 * The strip that tells the user the device is offline.
 */
class OfflineBannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        setText(R.string.offline_banner)
        setTextColor(Color.WHITE)
        setBackgroundColor(ContextCompat.getColor(context, R.color.offline_banner_background))
        gravity = Gravity.CENTER
        // 8 dp converted to pixels with the screen density: at a density of 2.0 the padding is 16
        // px on each side.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        // Starts out of the layout, taking no space until a caller shows it.
        visibility = GONE
    }
}
