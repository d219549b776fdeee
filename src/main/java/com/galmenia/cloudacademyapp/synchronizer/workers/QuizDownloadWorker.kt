package com.galmenia.cloudacademyapp.synchronizer.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galmenia.cloudacademyapp.downloads.model.entity.QuizDownloadable
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.networking.NetworkService

/**
 * Keeps a quiz for offline use: fetches the quiz named by the "quiz_id" input from the server and
 * stores it among the downloads, with a study session of its questions, answers and explanations. The Downloads screen follows the work by its tags.
 */
class QuizDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val quizId = inputData.getString("quiz_id") ?: return Result.failure()
        return runCatching {
            val quiz = NetworkService.instance
                .userEntityDetail(StripeType.QUIZ.extendedName, quizId, true, fromWorker = true).blockingFirst()
            val download = QuizDownloadable(quiz)
            NetworkService.instance.keepQuizSession(download.tag, quizId).blockingFirst()
            NetworkService.instance.saveDownloadable(download).blockingFirst()
        }.fold({ Result.success() }, { Result.failure() })
    }
}
