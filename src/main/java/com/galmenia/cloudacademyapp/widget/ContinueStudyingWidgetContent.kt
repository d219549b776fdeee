package com.galmenia.cloudacademyapp.widget

import android.content.Context
import android.widget.RemoteViews
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.qa.application.R

/** The widget in continue-studying mode: the content the user started and has not finished. */
class ContinueStudyingWidgetContent(context: Context, entity: Entity) : RemoteViews(context.packageName, R.layout.widget_content) {
    init {
        setTextViewText(R.id.widget_header, context.getString(R.string.widget_continue_studying))
        setTextViewText(R.id.widget_title, entity.title)
        setTextViewText(R.id.widget_subtitle, entity.compoundId?.entityType?.replace('_', ' '))
    }
}
