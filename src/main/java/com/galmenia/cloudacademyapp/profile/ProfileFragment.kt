/*
 * Shows the user's profile: name and company, completion counts, a line chart of skill score
 * history, and a list of stripes. onViewCreated reads the "slug" and "detail_mode" arguments and
 * builds the ProfileViewModel from the user id and slug. It then observes aggregate, skillsResult,
 * skills and improveScore, and calls fetchData(slug). Each skillsResult runs setupChart, refills
 * entriesDetail through addSeries and draws with populateChart; both the axis formatter and
 * showEntryDetails index entriesDetail by chart x. Chart selection flows through onValueSelected
 * into showEntryDetails, and stripe clicks flow into openStripe or into navigation to a detail
 * copy of this screen.
 */
package com.galmenia.cloudacademyapp.profile

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galmenia.cloudacademyapp.activities.fragments.BaseFragment
import com.galmenia.cloudacademyapp.activities.quiz.model.QuizMode
import com.galmenia.cloudacademyapp.library.StripeLibrary
import com.galmenia.cloudacademyapp.models.StripeElement
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.response.v3.SkillItems
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem
import com.galmenia.cloudacademyapp.networking.response.v3.UserSkillStripeEntry
import com.galmenia.cloudacademyapp.networking.response.v4.ChartEntry
import com.galmenia.cloudacademyapp.networking.response.v4.ChartLine
import com.galmenia.cloudacademyapp.networking.response.v4.QuizConfigEntry
import com.galmenia.cloudacademyapp.preferences.PreferencesHelper
import com.galmenia.cloudacademyapp.profile.ProfileViewModel
import com.galmenia.cloudacademyapp.profile.ProfileViewModelFactory
import com.galmenia.cloudacademyapp.util.DateUtils
import com.galmenia.cloudacademyapp.util.gone
import com.galmenia.cloudacademyapp.util.parseDate
import com.galmenia.cloudacademyapp.util.show
import com.galmenia.cloudacademyapp.util.toEntry
import adapters.StripesAdapter
import com.galmenia.cloudacademyapp.ui.common.stripes.adapter.support.StripeClickListener
import com.galmenia.cloudacademyapp.ui.common.stripes.adapter.support.StripeSpacingDecoration
import com.qa.application.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import java.util.Date
import timber.log.Timber

class ProfileFragment : BaseFragment(), OnChartValueSelectedListener {
    /**
     * Assigned in onViewCreated before any observer is registered; reading it earlier throws
     * because it is lateinit.
     */
    lateinit var viewModel: ProfileViewModel
    /**
     * Last entry given to onValueSelected; onNothingSelected dereferences it with !!, so a
     * selection must have happened first.
     */
    private var selectedEntry: Entry? = null

    /**
     * Set true on ACTION_DOWN when a chart gesture starts and false on ACTION_UP when it ends;
     * while true, touches on overall_score_holder are forwarded to the chart.
     */
    var touching = false
    /**
     * Comes from the "detail_mode" argument and defaults to false; true shows the toolbar, false
     * hides dashboard_layout_user.
     */
    private var detailMode = false
    /**
     * Index 0 is a placeholder for the chart's starting point, then the series in order, so index
     * i matches chart x value i. The closing today point sits at x equal to size and has no
     * element of its own.
     */
    var entriesDetail: ArrayList<ChartEntry> = arrayListOf()
    /**
     * Comes from the "slug" argument, with OVERALL when absent, and goes both to the view model
     * factory and to fetchData.
     */
    private var slug: String = ProfileViewModel.OVERALL
    /**
     * Label returned by the previous formatter call, shared across calls so that a label equal to
     * the one before it comes back empty.
     */
    var lastLabel: String? = null

    /**
     * Looks the view up on every access, so the getters below work only while the fragment has a
     * view; requireView throws otherwise.
     */
    private fun <T : View> find(id: Int): T = requireView().findViewById(id)
    private val user_name get() = find<TextView>(R.id.user_name)
    private val company_name get() = find<TextView>(R.id.company_name)
    private val compl_courses_value get() = find<TextView>(R.id.compl_courses_value)
    private val passed_exams_value get() = find<TextView>(R.id.passed_exams_value)
    private val compl_quizzes_value get() = find<TextView>(R.id.compl_quizzes_value)
    private val learning_paths_value get() = find<TextView>(R.id.learning_paths_value)
    private val compl_labs_value get() = find<TextView>(R.id.compl_labs_value)
    private val profile_toolbar get() = find<View>(R.id.profile_toolbar)
    private val dashboard_layout_user get() = find<View>(R.id.dashboard_layout_user)
    private val overall_score_holder get() = find<View>(R.id.overall_score_holder)
    private val chart get() = find<LineChart>(R.id.chart)
    private val skill_name get() = find<TextView>(R.id.skill_name)
    private val skill_points get() = find<TextView>(R.id.skill_points)
    private val skill_progress get() = find<ProgressBar>(R.id.skill_progress)
    private val graph_placeholder get() = find<View>(R.id.graph_placeholder)
    private val overallDetailView get() = find<View>(R.id.overallDetailView)
    private val graph_data_view get() = find<View>(R.id.graph_data_view)
    private val settings_btn get() = find<View>(R.id.settings_btn)
    private val skill_event_description get() = find<TextView>(R.id.skill_event_description)
    private val skill_event_description_value get() = find<TextView>(R.id.skill_event_description_value)
    private val entityIcon get() = find<ImageView>(R.id.entityIcon)
    private val entityName get() = find<TextView>(R.id.entityName)
    private val selected_entry_score get() = find<TextView>(R.id.selected_entry_score)
    private val selected_entry_date get() = find<TextView>(R.id.selected_entry_date)
    private val skills_stripe_list get() = find<RecyclerView>(R.id.skills_stripe_list)
    private val curationProgressBar get() = find<View>(R.id.curationProgressBar)

    /**
     * Opening a stripe with given type
     */
    fun openStripe(item: StripeElement, type: StripesAdapter.StripeType) {
        // The whole item is stored before navigating, because the arguments below carry only its
        // id, title and type.
        StripeLibrary.get().store(item)
        // The action is picked by whether the current destination is the graph's start
        // destination: the root profile and the detail profile each have their own action to the
        // stripe content screen.
        val id = findNavController().graph.startDestination
        val isRootProfile = findNavController().currentDestination?.id == id
        val actionItem = if (isRootProfile) {
            R.id.action_profileFragment_to_libraryStripeContentFragment3
        } else {
            R.id.action_profileFragmentDetail2_to_libraryStripeContentFragment4
        }

        findNavController().navigate(actionItem, Bundle().apply {
            putString("stripe_id", item.stripeId)
            putString("stripe_title", item.title)
            // The type is sent as an ordinal, so the receiver must decode it against the same
            // StripesAdapter.StripeType order.
            putInt("stripe_type", type.ordinal)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, so the fragment system adds the view to the container
        // itself.
        return inflater.inflate(R.layout.profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as AppCompatActivity).let {
            it.supportActionBar?.hide()
        }
        // The enabled flag is computed once here: on the start destination the callback is
        // disabled and back is left to other handlers, while on a detail copy it pops the back
        // stack. Passing this as owner removes the callback with the fragment's lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(findNavController().graph.startDestination != findNavController().currentDestination?.id) {
            override fun handleOnBackPressed() {
                findNavController().popBackStack()
            }
        })
        // With no arguments, slug stays OVERALL and detailMode stays false; getBoolean also gives
        // false for a missing key.
        arguments?.let {
            slug = it.getString("slug") ?: ProfileViewModel.OVERALL
            detailMode = it.getBoolean("detail_mode")
        }
        // The user id is -1 when no stored user data exists. The model is scoped to this fragment,
        // so it outlives view recreation.
        viewModel = ViewModelProviders.of(this, ProfileViewModelFactory(requireActivity().application, PreferencesHelper.getUserData()?.id ?: -1, slug))[ProfileViewModel::class.java]
        // Fragment fields outlive the view, so points from a previous view must not remain before
        // new results arrive.
        entriesDetail.clear()
        PreferencesHelper.getUserData()?.let {
            // Stored names are shown until the aggregate arrives; null parts are dropped, so with
            // only a first name there is no trailing space. The company name falls back to the app
            // name.
            user_name.text = listOfNotNull(it.firstName?.capitalize(), it.lastName?.capitalize()).joinToString(" ")

            company_name.text = it.defaultCompany?.account?.name ?: getString(R.string.app_name)
        }
        // The aggregate name replaces the stored one. Each count is truncated with toInt, and a
        // null count leaves its text as it was.
        viewModel.aggregate.observe(viewLifecycleOwner, { aggregate ->
            val name = "${aggregate.firstName.capitalize()} ${aggregate.lastName.capitalize()}"
            user_name.text = name
            aggregate.consumption.apply {
                completedCourses?.toInt()?.let {
                    compl_courses_value.text = it.toString()
                }
                completedExam?.toInt()?.let {
                    passed_exams_value.text = it.toString()
                }
                completedQuiz?.toInt()?.let {
                    compl_quizzes_value.text = it.toString()
                }
                completedLPs?.toInt()?.let {
                    learning_paths_value.text = it.toString()
                }
                completedLabs?.toInt()?.let {
                    compl_labs_value.text = it.toString()
                }
            }
        })

        // Detail copies show their own toolbar; the root profile hides the dashboard user layout
        // instead.
        if (detailMode) {
            profile_toolbar.show()
        } else {
            dashboard_layout_user.gone()
        }
        // forwards scroll touches to the chart while a chart gesture is in progress
        overall_score_holder.setOnTouchListener { v, me ->
            if (touching) {
                chart.dispatchTouchEvent(me)
            }
            // Returning false leaves the event unconsumed, so the holder still handles it normally
            // after forwarding.
            false
        }
        viewModel.skillsResult.observe(viewLifecycleOwner, {
            // Score of the last series point; an empty series or a non-Int entryData gives 0. The
            // same value sets the progress bar.
            val lastScore = it.scoreData.series.lastOrNull()?.entryData as? Int ?: 0
            skill_name.text = it.skillTitle
            skill_points.text = lastScore.toString()
            skill_progress.progress = lastScore
            // The placeholder is swapped for the chart views, and the chart is configured again
            // for every result.
            graph_placeholder.gone()
            overallDetailView.show()
            graph_data_view.show()
            setupChart()
            // Each result replaces the last one's points: the view keeps its model's result and
            // fetchData sends a new one.
            entriesDetail.clear()
            // Must run before populateChart, because populateChart's final highlight calls
            // onValueSelected, which reads entriesDetail.
            addSeries(it.extraData)
            populateChart(it.scoreData)

        })

        // Uses the same start-destination check as openStripe to pick the settings action that
        // belongs to this destination.
        settings_btn.setOnClickListener {
            val id = findNavController().graph.startDestination
            val isRootProfile = findNavController().currentDestination?.id == id
            val actionItem = if (isRootProfile) {
                R.id.action_profileFragment_to_settingsFragment
            } else {
                R.id.action_profileFragmentDetail2_to_settingsFragment
            }
            findNavController().navigate(actionItem)
        }

        // skills and improveScore both replace the adapter of skills_stripe_list, so whichever
        // arrives last is shown.
        viewModel.skills.observe(viewLifecycleOwner, {
            showSkills(it)
        })

        viewModel.improveScore.observe(viewLifecycleOwner, {
            showImproveScore(it)
        })
        // Called after every observer is registered, so each result this fetch produces is
        // handled.
        viewModel.fetchData(slug)
    }

    /**
     * Styles the chart, allows dragging without any zoom, registers this fragment for selection
     * and tracks gestures through touching.
     */
    fun setupChart() {
        val colorGray = ContextCompat.getColor(requireContext(), R.color.colorGrayLight)
        val formatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                var newValue = ""
                // Label by integer x: 0 is beginning, entriesDetail.size (the today point) is
                // today, and any other x shows the date of entriesDetail[x] as "dd MMM yy". With
                // the placeholder plus two points, x 0 is beginning, x 1 and 2 are dates, and x 3
                // is today. When entriesDetail is empty, both first cases equal 0 and the first
                // one wins.
                val currentLabel = when (value.toInt()) {
                    0 -> getString(R.string.beginning)
                    entriesDetail.lastIndex + 1 -> getString(R.string.today)
                    else -> {
                        try {
                            // The range check and the empty-date check keep the lookup inside the
                            // list; a failing check yields an empty label.
                            if (value.toInt() >= 0 && value.toInt() < entriesDetail.size && (entriesDetail[value.toInt()].date).isNotEmpty()) {
                                DateUtils.fromDate(
                                    DateUtils.getDateFormatComplete().parseDate(
                                        entriesDetail[value.toInt()].date,
                                        DateUtils.getDateFormatCompat().toPattern()
                                    ),
                                    "dd MMM yy"
                                ).capitalize()
                            } else {
                                ""
                            }
                        } catch (e: Exception) {
                            // Any parse or format failure is logged at debug level and gives an
                            // empty label.
                            Timber.d(e)
                            ""
                        }
                    }
                }
                // repeated labels are left empty
                if (lastLabel != currentLabel) {
                    // For example, when two neighbouring axis values fall on entries with the same
                    // day, the second call returns "" and only one label is drawn.
                    lastLabel = currentLabel
                    newValue = currentLabel
                }

                return newValue
            }
        }
        chart.apply {
            setBackgroundColor(Color.WHITE)
            setTouchEnabled(true)
            setOnChartValueSelectedListener(this@ProfileFragment)
            setDrawGridBackground(false)
            isDragEnabled = true
            isDoubleTapToZoomEnabled = false
            setScaleEnabled(false)
            setPinchZoom(false)
            description = null
            setExtraBottomOffset(15f)
            // Only the start and end callbacks do anything; they drive the touching flag that
            // overall_score_holder reads.
            onChartGestureListener = object : OnChartGestureListener {
                override fun onChartLongPressed(me: MotionEvent?) {}

                override fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                    if (me?.action == MotionEvent.ACTION_DOWN) touching = true
                }

                override fun onChartDoubleTapped(me: MotionEvent?) {}

                override fun onChartSingleTapped(me: MotionEvent?) {}

                override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
                    if (me?.action == MotionEvent.ACTION_UP) touching = false
                }

                override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {}

                override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {}

                override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {}
            }
            xAxis.apply {
                setAvoidFirstLastClipping(false)
                // X labels are rotated -60 degrees, with 0.2 of padding at both ends of the axis.
                setLabelRotationAngle(-60f)
                setDrawGridLines(false)
                setDrawAxisLine(false)
                setPosition(XAxis.XAxisPosition.BOTTOM)
                setTextSize(11f)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.newHeaderColor))
                setYOffset(-5f)
                setSpaceMax(0.2f)
                setSpaceMin(0.2f)
                setValueFormatter(formatter)
            }
            axisLeft.apply {
                setTextColor(colorGray)
                setGridColor(colorGray)
                setTextSize(12f)
                setYOffset(-7f)
                setDrawAxisLine(false)
                // Left-axis labels are drawn inside the plot area.
                setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART)
            }
            // The right axis is fully hidden: no line, labels or grid.
            axisRight.apply {
                setDrawAxisLine(false)
                setDrawLabels(false)
                setDrawGridLines(false)
            }
        }
    }

    /**
     * Builds one filled line data set from the series, attaches the marker and data, hides the
     * legend, and highlights the last point.
     */
    fun populateChart(data: ChartLine) {
        val color = ContextCompat.getColor(requireContext(), R.color.colorCourseBlue)
        val gradient = ContextCompat.getDrawable(requireContext(), R.drawable.graph_gradient)
        // the series is framed by a starting point at zero and a point for today
        val entries = if (data.series.isEmpty()) {
            // With no series only the origin is drawn; its highlight gives x 0, so
            // showEntryDetails shows the beginning state.
            listOf(Entry(0f, 0f))
        } else {
            // The series is shifted by one so x matches entriesDetail. The closing point repeats
            // the last value, dated now. For example, values [10, 20] become (0,0), (1,10),
            // (2,20), (3,20). A last entryData that is not an Int closes at 0, as in toEntry.
            mutableListOf(Entry(0f, 0f)) +
                data.series.mapIndexed { index, chartEntry -> chartEntry.toEntry(index + 1) } +
                Entry(
                    data.series.size.toFloat() + 1,
                    (data.series.last().entryData as? Int ?: 0).toFloat(),
                    DateUtils.getDateFormatComplete().format(Date())
                )
        }
        // The "Data" label never shows because the legend is disabled below.
        val dataSet = LineDataSet(entries, "Data").apply {
            setDrawFilled(true)
            setDrawValues(false)
            setDrawCircleHole(false)
            setColor(color)
            setDrawCircles(true)
            setDrawHorizontalHighlightIndicator(false)
            // The highlight is a dashed vertical line (8 on, 3 off); the horizontal indicator is
            // off.
            enableDashedHighlightLine(8f, 3f, 0f)
            setDrawFilled(true)
            setCircleColor(color)
            setHighlightLineWidth(0.9f)
            setHighLightColor(color)
            setLineWidth(2.5f)
            setCircleRadius(5f)
            setValueTextSize(8f)
            // The fill reaches down to the left axis minimum, or 0 when that cannot be read.
            setFillFormatter { _, _ -> chart?.axisLeft?.axisMinimum ?: 0f }
            setFillDrawable(gradient)
        }
        // Points are marked with the graph_marker layout.
        chart.marker = MarkerView(requireContext(), R.layout.graph_marker)
        chart.data = LineData(dataSet)
        chart.legend.setEnabled(false)
        // The last argument, true, calls the listener, so onValueSelected runs for the closing
        // point and fills the detail panel and selectedEntry.
        entries.lastOrNull()?.let {
            chart.highlightValue(it.x, it.y, 0, true)
        }
    }

    /**
     * Adds an empty placeholder at index 0 so list indices match chart x; for a series of two the
     * list ends with size 3. It does not clear the list, so callers clear it first.
     */
    fun addSeries(data: ChartLine) {
        entriesDetail.add(ChartEntry("", null, 0L))
        entriesDetail.addAll(data.series)
    }

    /**
     * Fills the detail panel for a chart point: start and today points get fixed texts, while
     * middle points show the entity, its session type with a matching icon and colour, and the
     * score and date.
     */
    fun showEntryDetails(selectedEntry: Entry) {
        // x past the list end (the today point) is clamped to the last index, so today reuses the
        // latest series entry: with size 3, x 3 reads index 2. entryData must be a QuizConfigEntry
        // or null, since any other type fails the cast.
        val selectedEntryObject = entriesDetail[if (selectedEntry.x.toInt() >= entriesDetail.size) entriesDetail.lastIndex else selectedEntry.x.toInt()].entryData as QuizConfigEntry?

        val isBeginning = selectedEntry.x == 0f
        // True only for the today point, whose x equals the list size.
        val isEnding = selectedEntry.x == entriesDetail.size.toFloat()

        val isEndingOrBeginning = isEnding || isBeginning
        // Only picks the article below: "an" for an exam, "a" otherwise.
        val isExam = selectedEntryObject?.sessionType?.lowercase() == StripeType.EXAM.toString()

        if (isEndingOrBeginning) {
            skill_event_description.text = getString(if (isBeginning) R.string.beginning_of_history else R.string.your_actual_score)

            // INVISIBLE keeps the value's space in the layout, unlike the icon, which is removed.
            skill_event_description_value.visibility = View.INVISIBLE

            entityIcon.gone()
            entityName.text = if(isBeginning) getString(R.string.beginning_of_history) else getString(R.string.today)

            entityName.textSize = 20f
        } else {
            entityName.text = selectedEntryObject?.entityTitle
            entityIcon.show()
            skill_event_description.show()

            skill_event_description_value.show()
            // Middle points require a non-null session type; a null one throws here.
            val sessionType = selectedEntryObject?.sessionType?.lowercase()!!

            skill_event_description.text = String.format(getString(R.string.you_completed_entity), if (isExam) "an" else "a")


            // Exam maps to the exam icon and colour; quiz, test and study map to the quiz icon and
            // colour. Any other type gets nulls, and the fallbacks below then pick lab visuals
            // when the type contains the LAB string and quiz visuals otherwise.
            val iconColor = when (sessionType) {
                StripeType.EXAM.toString() -> Pair(R.drawable.ic_exam, R.color.entityExamDarker)
                StripeType.QUIZ.toString(), QuizMode.TEST.name.lowercase() -> Pair(R.drawable.ic_quiz, R.color.entityQuizDarker)
                QuizMode.STUDY.name.lowercase() -> Pair(R.drawable.ic_quiz, R.color.entityQuizDarker)
                else -> Pair(null, null)
            }
            entityIcon.setImageDrawable(ContextCompat.getDrawable(
                    requireContext(),
                    if (iconColor.first == null) {
                        if (StripeType.LAB.toString() in sessionType) {
                            R.drawable.ic_lab
                        } else {
                            R.drawable.ic_quiz
                        }
                    } else {
                        iconColor.first!!
                    }
                )
            )

            skill_event_description_value.setTextColor(
                ContextCompat.getColor(
                    requireContext(), if (iconColor.second == null) {
                        if (StripeType.LAB.toString() in sessionType) {
                            R.color.iconLabColor
                        } else {
                            R.color.entityQuizDarker
                        }
                    } else {
                        iconColor.second!!
                    }
                )
            )
            skill_event_description_value.text = selectedEntryObject.sessionType.capitalize()
            entityName.textSize = 15f
        }

        // The entry's data string is parsed with the complete format and shown as "MMM dd, yyyy";
        // an entry without data shows "-".
        val entryDate =
            if (selectedEntry.data != null) DateUtils.fromDate(
                DateUtils.getDateFormatComplete().parse(selectedEntry.data as String),
                "MMM dd, yyyy"
            )
            else "-"

        // The starting point shows the not-available text for both score and date.
        val selectedEntryY =
            if(isBeginning) getString(R.string.not_available) else selectedEntry.y.toInt().toString()

        val selectedEntryDate = if(isBeginning) getString(R.string.not_available) else entryDate

        // Score and date are wrapped in bold tags, inserted into the format strings and rendered
        // as HTML.
        selected_entry_score.text = Html.fromHtml(String.format(getString(R.string.selectedEntryScore), "<b>$selectedEntryY</b>"))

        selected_entry_date.text = Html.fromHtml(String.format(getString(R.string.selectedEntryDate), "<b>$selectedEntryDate</b>"))
    }

    /**
     * Shows one minified stripe, retitled with a copy so the original item is unchanged. A click
     * opens it with the adapter's first type, and the loading bar is hidden.
     */
    fun showImproveScore(improveScoreItems: StripesItem) {
        skills_stripe_list.layoutManager = LinearLayoutManager(requireContext())
        val adapter = StripesAdapter(StripesAdapter.StripeType.ENTITY_MINIFIED)
        adapter.submit(listOf(improveScoreItems.copy(title = requireContext().getString(R.string.improve_your_score))))
        adapter.setDecoration(StripeSpacingDecoration(requireContext()))
        adapter.setClickListener(object: StripeClickListener<StripeElement> {
            override fun onItemClick(element: StripeElement?) {
                // The adapter must pass a non-null element, as the !! throws on null.
                openStripe(element!!, adapter.types().first())
            }

            override fun onItemLongClick(element: StripeElement?) {
            }
        })
        skills_stripe_list.show()
        curationProgressBar.gone()
        skills_stripe_list.adapter = adapter
    }

    /**
     * A skill stripe click opens the stripe, while a click on one of its entries opens a detail
     * copy of this screen for that skill.
     */
    fun showSkills(skillList: List<SkillItems>) {
        skills_stripe_list.layoutManager = LinearLayoutManager(requireContext())
        val adapter = StripesAdapter(StripesAdapter.StripeType.SKILL)
        adapter.submit(skillList)
        adapter.setClickListener(object: StripeClickListener<StripeElement> {
            override fun onItemClick(element: StripeElement?) {
                openStripe(element!!, adapter.types().first())
            }

            override fun onItemLongClick(element: StripeElement?) {
            }
        })
        adapter.setOnEntryClickListener(object: StripeClickListener<Any> {
            override fun onItemClick(element: Any?) {
                findNavController().navigate(
                    R.id.action_profileFragment_to_profileFragmentDetail2,
                    Bundle().apply {
                        // The entry must be a UserSkillStripeEntry; "slug" and "detail_mode" are
                        // the arguments onViewCreated reads for the detail copy.
                        putString("slug", (element as UserSkillStripeEntry).slug)
                        putString("slug_title", element.title)
                        putBoolean("detail_mode", true)
                    }
                )
            }

            override fun onItemLongClick(element: Any?) {
            }
        })
        skills_stripe_list.adapter = adapter
        skills_stripe_list.show()
        curationProgressBar.gone()
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {
        // Saved so onNothingSelected can restore this highlight; e must be non-null.
        selectedEntry = e
        showEntryDetails(e!!)
    }

    // keeps the last selected entry highlighted
    override fun onNothingSelected() {
        // Once populateChart has highlighted its last point, selectedEntry is set, because that
        // highlight calls onValueSelected.
        chart.highlightValue(selectedEntry!!.x, selectedEntry!!.y, 0, true)
    }

    override fun onDestroyView() {
        // Only the base behaviour runs; the view getters above throw once the view is gone.
        super.onDestroyView()
    }
}
