package com.galmenia.cloudacademyapp.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.qa.application.R

/**
 * Reports an issue on a question, explanation or quiz ("category" extra): the kind of issue and a
 * comment go back as ISSUE_TYPE (1-based, as the report categories) and COMMENT.
 */
class FeedbackIssueActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback_issue)
        findViewById<TextView>(R.id.feedback_issue_title).text = getString(R.string.feedback_issue_title, intent.getStringExtra("category"))
        val kinds = findViewById<ListView>(R.id.feedback_issue_kinds)
        kinds.choiceMode = ListView.CHOICE_MODE_SINGLE
        kinds.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, resources.getStringArray(R.array.report_categories))
        kinds.setItemChecked(0, true)
        findViewById<Button>(R.id.feedback_issue_submit).setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("ISSUE_TYPE", kinds.checkedItemPosition + 1)
                .putExtra("COMMENT", findViewById<EditText>(R.id.feedback_issue_comment).text.toString()))
            finish()
        }
    }
}
