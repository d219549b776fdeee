package com.galmenia.cloudacademyapp.widget

import android.content.Context
import android.widget.RemoteViews
import com.qa.application.R

/** The widget of a signed-out user: it asks them to sign in. */
class AnonymousWidgetContent(context: Context) : RemoteViews(context.packageName, R.layout.widget_content) {
    init {
        setTextViewText(R.id.widget_header, context.getString(R.string.app_name))
        setTextViewText(R.id.widget_title, context.getString(R.string.widget_anonymous_title))
        setTextViewText(R.id.widget_subtitle, context.getString(R.string.widget_anonymous_subtitle))
    }
}
