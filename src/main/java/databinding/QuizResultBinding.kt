/*
 * Inflates activity_quiz_result without a parent and exposes its tab strip and, through the nested
 * Content holder, the pager found inside the quiz_result_content view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.qa.application.R

/** The views of activity_quiz_result: the tabs, and the pager in its content part. */
class QuizResultBinding private constructor(val root: View) {
    val tabLayout: TabLayout = root.findViewById(R.id.quiz_result_tabs)
    val content = Content(root.findViewById(R.id.quiz_result_content))

    class Content(val root: View) {
        // This search starts from the content view, so the pager must lie inside
        // quiz_result_content, not merely somewhere in the layout.
        val viewPager: ViewPager = root.findViewById(R.id.quiz_result_view_pager)
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = QuizResultBinding(inflater.inflate(R.layout.activity_quiz_result, null, false))
    }
}
