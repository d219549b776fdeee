/*
 * Runs as a background job that requests a user's sub-skill detail over the window from 90 days
 * ago to now. It reads the slug, node types and user id from its input data and formats both dates
 * for the server. The returned list is discarded: the single emission maps to a success result.
 * Errors are logged and passed on, so the returned Single fails.
 */
package com.galmenia.cloudacademyapp.synchronizer.workers

import android.content.Context
import android.os.Build
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.UserSkillStripeEntry
import com.galmenia.cloudacademyapp.util.DateUtils
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.Date
import timber.log.Timber

class SkillNavigationWorker(appContext: Context, workerParams: WorkerParameters) : RxWorker(appContext, workerParams) {

    override fun createWork(): Single<Result> {
        // The `!!` makes a missing slug or node_types throw at once, but a missing user_id falls
        // back to -1.
        val slug = inputData.getString("slug")!!
        val nodeTypes = inputData.getString("node_types")!!
        val userId = inputData.getInt("user_id", -1)
        val today = Date()
        // Below API 24 the timezone suffix is appended from TIMEZONE_SDF
        val endDate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DateUtils.getServerParametersDateFormatter().format(today)
        } else {
            DateUtils.getServerParametersDateFormatter().format(today) + DateUtils.TIMEZONE_SDF.format(today).substring(3)
        }
        // 90 days before today
        val startDate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DateUtils.getServerParametersDateFormatter().format(Date(today.time - 7776000000L))
        } else {
            // The suffix comes from `today`, not from the shifted date, so both dates carry the
            // current offset.
            DateUtils.getServerParametersDateFormatter().format(Date(today.time - 7776000000L)) + DateUtils.TIMEZONE_SDF.format(today).substring(3)
        }

        // Single.fromObservable needs exactly one emission; an empty or multi-item Observable
        // makes the Single fail.
        return Single.fromObservable(NetworkService.getInstance()
                .getUserSubskillsDetail(startDate, endDate, slug, nodeTypes, useActivityData = true, useExamTags = true, userId = userId))
                .map(SuccessResultMapper())
                .doOnError(ErrorLogger())
    }

    /**
     * Ignores the list's contents, so even an empty response counts as success.
     */
    class SuccessResultMapper : Function<List<UserSkillStripeEntry>, Result> {
        override fun apply(it: List<UserSkillStripeEntry>): Result {
            return Result.success()
        }
    }

    class ErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            Timber.e(it)
        }

    }
}
