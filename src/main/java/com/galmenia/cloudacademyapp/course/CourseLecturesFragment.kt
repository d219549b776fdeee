/*
 * Lists the course's lectures as rows built by hand in a scrolling column. The rows are rebuilt
 * from the host CourseActivity's view model each time the entity is emitted. A row tap and its
 * download icon both call back into the activity and its view model.
 */
package com.galmenia.cloudacademyapp.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import app.binding.CavideoOptionsListItemBinding
import com.galmenia.cloudacademyapp.util.gone
import com.galmenia.cloudacademyapp.util.showIf
import com.galmenia.cloudacademyapp.models.enumerations.DownloadStatusType
import com.qa.application.R
import utils.DurationFormatter

/**
 * The lectures of the course on screen, in order: each with its duration and how far it was
 * watched; a tap plays it, its download icon downloads it alone.
 */
class CourseLecturesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(requireContext()).apply { addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The single LinearLayout added in onCreateView.
        val list = (view as ScrollView).getChildAt(0) as LinearLayout
        // This cast fails if the fragment is hosted by any activity other than CourseActivity.
        val course = requireActivity() as CourseActivity
        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed.
        course.courseViewModel.entityLiveData().observe(viewLifecycleOwner) { entity ->
            list.removeAllViews()
            // Null steps are dropped, and the rest are shown in their order value.
            entity?.steps?.filterNotNull()?.sortedBy { it.order }?.forEach { lecture ->
                val row = CavideoOptionsListItemBinding.inflate(layoutInflater, list, true)
                row.titleView.text = lecture.title
                row.timerView.text = DurationFormatter.formatDuration(resources, lecture.duration ?: 0)
                row.coverImage.gone()
                // Completeness is cut to an int; missing progress shows as 0.
                row.progressBar.progress = lecture.progress?.progressCompleteness?.toInt() ?: 0
                row.centerIcon.setImageResource(R.drawable.arrow_down)
                // The icon shows unless the lecture is marked unsuitable (null counts as suitable)
                // or is already downloaded.
                row.centerIcon.showIf(lecture.isSuitableForDownload != false && lecture.downloadStatus != DownloadStatusType.DOWNLOADED)
                row.root.setOnClickListener { course.openLecture(lecture) }
                row.centerIcon.setOnClickListener {
                    // The !! throws if the lecture has no compound id or entity id.
                    course.courseViewModel.downloadChildEntity(requireContext(), lecture.compoundId!!.entityId!!, course.lpId, entity, Bundle(), false, null)
                }
            }
        }
    }
}
