package com.galmenia.cloudacademyapp.widget

import android.content.Context
import android.widget.RemoteViews
import com.galmenia.cloudacademyapp.networking.response.Assignment
import com.qa.application.R

/** The widget in training-plan mode: the user's next assignment and when it is due. */
class AssignmentWidgetContent(context: Context, assignment: Assignment) : RemoteViews(context.packageName, R.layout.widget_content) {
    init {
        setTextViewText(R.id.widget_header, context.getString(R.string.widget_training_plan))
        setTextViewText(R.id.widget_title, assignment.title)
        setTextViewText(R.id.widget_subtitle, context.getString(R.string.widget_due, assignment.dueDate))
    }
}
