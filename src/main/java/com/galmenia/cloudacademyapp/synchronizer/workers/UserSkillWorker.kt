/*
 * Runs as a background job that fetches a year of skill data for one slug and user and merges the
 * two responses into a SkillsResult. That result is used only to log the elapsed time and report
 * success. Any error, including one thrown while building the result, is logged and turned into a
 * failure result. buildSkillsResult trims the score and extra series to start two points before
 * the window's start date, then drops entries without data.
 */
package com.galmenia.cloudacademyapp.synchronizer.workers

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v4.ChartLine
import com.galmenia.cloudacademyapp.networking.response.v4.MinifiedUserSkills
import com.galmenia.cloudacademyapp.networking.response.v4.SkillsResult
import com.galmenia.cloudacademyapp.networking.response.v4.UserSkills
import com.galmenia.cloudacademyapp.util.DateUtils
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import java.util.Date
import kotlin.math.abs
import timber.log.Timber

class UserSkillWorker(context: Context, workerParameters: WorkerParameters) : RxWorker(context, workerParameters) {

    override fun createWork(): Single<Result> {
        val slug = inputData.getString("slug")!!
        val userId = inputData.getInt("user_id", -1)
        val today = Date()

        val endDate = DateUtils.getDateFormatComplete().format(today)
        // 365 days before today
        val startDate = DateUtils.getDateFormatComplete().format(Date(today.time - 31536000000L))

        val startWorkerMillis = Date().time
        val service = NetworkService.getInstance()

        return Single.fromObservable(service
                .getUserSkills(startDate, endDate, slug, userId, true, true,
                        BiFunction<MinifiedUserSkills, UserSkills, SkillsResult> { score, detail ->
                            val skillResult: SkillsResult
                            // Empty details get a placeholder with null-valued lines, because
                            // buildSkillsResult's first() would throw on an empty list.
                            if (detail.details.isEmpty()) {
                                skillResult = emptySkillsResult()
                            } else {
                                skillResult = buildSkillsResult(startDate, detail)
                            }
                            return@BiFunction skillResult

                        })
                .map(object : Function<SkillsResult, Result> {
                    override fun apply(t: SkillsResult): Result {
                        Timber.d("UserSkill worker for slug $slug in ${Date().time - startWorkerMillis} ms")
                        return Result.success()
                    }
                }))
                .onErrorReturn {
                    Timber.e(it)
                    Result.failure()
                }
    }

    fun emptySkillsResult(): SkillsResult {
        return SkillsResult("Overall", ChartLine(value = null), ChartLine(value = null))
    }

    fun buildSkillsResult(startDate: String, detail: UserSkills): SkillsResult {
        val lines = detail.details
        // If no line has the key "score", first() throws, and the worker then reports failure
        // through onErrorReturn.
        val scoreLine = lines.first { it.key == "score" }
        // Parsing with the formatter that produced startDate turns it back into a Date; dividing
        // by 1000 matches the second-based timestamps.
        val absoluteDate: Date = DateUtils.getDateFormatComplete().parse(startDate)
        // position of the start date among the score timestamps (in seconds)
        val index = scoreLine.series.map { it.timestampDate }.binarySearch(absoluteDate.time / 1000)
        var postponedExtraLine = lines.first { it.key == "extra" }
        var scores = scoreLine
        // The series is trimmed only when abs(index) > 2 and the cut start is below lastIndex, so
        // at least two points remain. For size 10, abs 6 keeps 6 points, while abs 11 keeps all
        // 10.
        if (abs(index) > 2 && (abs(index) - 2 < scoreLine.series.lastIndex)) {
            scores = scoreLine.copy(series = scoreLine.series.subList(abs(index) - 2, scoreLine.series.size))
        }
        // The extra line is cut at the same score-derived position, so both lines stay aligned
        // entry by entry.
        if (abs(index) > 2 && (abs(index) - 2 < scoreLine.series.lastIndex)) {
            postponedExtraLine = postponedExtraLine.copy(series = postponedExtraLine.series.subList(abs(index) - 2, postponedExtraLine.series.size))
        }
        val title = detail.skillTitle!!
        // Nulls are removed after trimming, so the cut position counts null entries too.
        scores = scores.copy(series = scores.series.filter { it.entryData != null })
        val extra = postponedExtraLine.copy(series = postponedExtraLine.series.filter { it.entryData != null })
        return SkillsResult(title, scores, extra)
    }
}
