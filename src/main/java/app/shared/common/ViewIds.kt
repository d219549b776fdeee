package app.shared.common

import com.qa.application.R

/** The view ids the contextual quiz's landing and result screens look up. */
object ViewIds {
    val quizName = R.id.cq_quiz_name
    val startButton = R.id.cq_start_button
    val closeText = R.id.cq_close_text
    val resultViewPager = R.id.cq_result_view_pager
    val resultTabLayout = R.id.cq_result_tab_layout
}
