/*
 * Fills the same widget layout as the other widget contents with the app name as header, a fixed
 * error title, and the failure's message as subtitle.
 */
package com.galmenia.cloudacademyapp.widget

import android.content.Context
import android.widget.RemoteViews
import com.qa.application.R

/** The widget when its content could not be read. */
class ErrorWidgetContent(context: Context, error: Throwable) : RemoteViews(context.packageName, R.layout.widget_content) {
    init {
        setTextViewText(R.id.widget_header, context.getString(R.string.app_name))
        setTextViewText(R.id.widget_title, context.getString(R.string.widget_error))
        setTextViewText(R.id.widget_subtitle, error.message)
    }
}
