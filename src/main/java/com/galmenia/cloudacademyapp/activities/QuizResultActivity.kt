/*
 * Shows the results of a finished quiz as tabs, backed by one QuizController that is shared with
 * the pager adapter. onCreate reads the result model and learning path id from the intent, passes
 * them to the controller and registers the activity as its listener. The tab strip stays hidden
 * until the controller calls onResultsReady, which splits the answers by status into the adapter
 * and sets the badge counts. onFinished saves the results, opens the download navigator and
 * detaches the listener. onActivityResult feeds the settings from a returned screen back into the
 * controller.
 */
package com.galmenia.cloudacademyapp.activities

import adapters.QuizResultPagerAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import com.galmenia.cloudacademyapp.models.Question
import com.galmenia.cloudacademyapp.models.QuizResultModel
import com.galmenia.cloudacademyapp.networking.response.v3.StripesItem
import com.google.android.material.badge.BadgeDrawable
import com.qa.application.R
import databinding.QuizResultBinding
import extensions.badgeColors
import io.realm.Realm
import listeners.QuizEventListener
import navigation.DownloadNavigator
import quiz.QuizController
import quiz.QuizSession
import app.services.ThemeColors
import status.AnswerStatus

class QuizResultActivity : NavigationStyledActivity(), QuizEventListener, QuizSession.Listener {
    private lateinit var binding: QuizResultBinding
    /**
     * Intent extra key under which the parcelable QuizResultModel arrives; it is read once in
     * onCreate.
     */
    private var resultExtraKey = "EXTRA_RESULT"
    private var resultModel: QuizResultModel? = null
    private var quizController = QuizController()
    /**
     * Built at construction with the same controller instance, so the pages read the answers that
     * the controller groups later.
     */
    private var pagerAdapter = QuizResultPagerAdapter(this, supportFragmentManager, quizController)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Phones are locked to portrait while tablets keep any orientation; this runs before
        // super.onCreate, so the lock is in place before the base setup.
        if (!isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
        binding = QuizResultBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.resultStringTitle)
        styleNavigationBarWithResource(
            R.id.activity_library_main_appBar,
            R.id.activity_library_main_toolbar,
            android.R.color.white,
            R.color.neutral800,
            true
        )
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)

        supportActionBar?.setHomeAsUpIndicator(
            R.drawable.ic_download_close
        )
        binding.content.viewPager.adapter = pagerAdapter
        binding.tabLayout.setupWithViewPager(binding.content.viewPager)
        // Hidden until onResultsReady fills the adapter and shows it again.
        binding.tabLayout.visibility = View.GONE

        resultModel = intent?.getParcelableExtra(resultExtraKey)
        // A missing model or a null recommendedID falls back to 0.
        quizController.setRecommendedId(
            resultModel?.recommendedID ?: 0
        )
        // -1 means no learning path was passed
        quizController.setLearningPathId(
            intent?.getIntExtra("LP_ID", -1)?.takeIf { it != -1 }
        )
        // Registers this activity for the controller's callbacks; onFinished unregisters it again.
        quizController.setListener(this)
        quizController.trackScreen(this, "activity")

    }

    override fun onResultsReady(
        resultModel: QuizResultModel?,
        stripeList: List<StripesItem>
    ) {
        super.onResultsReady(resultModel, stripeList)

        // Answers are grouped under the string form of each AnswerStatus; a status with no entry
        // gives an empty list rather than null, so every page gets a list.
        val correctQuestions: List<Question> =
            quizController.getAnswersByStatus()[AnswerStatus.CORRECT.toString()]
                ?: emptyList()
        val wrongQuestions: List<Question> =
            quizController.getAnswersByStatus()[AnswerStatus.WRONG.toString()]
                ?: emptyList()
        val skippedQuestions: List<Question> =
            quizController.getAnswersByStatus()[AnswerStatus.SKIPPED.toString()]
                ?: emptyList()

        pagerAdapter.setAnswers(correctQuestions, AnswerStatus.CORRECT)
        pagerAdapter.setAnswers(wrongQuestions, AnswerStatus.WRONG)
        pagerAdapter.setAnswers(skippedQuestions, AnswerStatus.SKIPPED)

        binding.tabLayout.visibility = View.VISIBLE
        // Badges go on tabs 1 to 3, in the order correct, wrong, skipped, and tab 0 gets none;
        // getTabAt returns null for a missing tab, and the safe calls then skip that badge.
        val correctBadge = binding.tabLayout.getTabAt(1)?.orCreateBadge?.apply { setBadgeStyle(this) }
        val wrongBadge = binding.tabLayout.getTabAt(2)?.orCreateBadge?.apply { setBadgeStyle(this) }
        val skippedBadge = binding.tabLayout.getTabAt(3)?.orCreateBadge?.apply { setBadgeStyle(this) }
        // Here resultModel is the callback parameter, not the field. For exams the badge shows the
        // model's own count, e.g. correctAnswers 18 even if only 15 questions are in the correct
        // list; otherwise it shows the list size.
        correctBadge?.setNumber(
            if (resultModel?.isExam == true) resultModel.correctAnswers else correctQuestions.size
        )
        wrongBadge?.setNumber(
            if (resultModel?.isExam == true) resultModel.wrongAnswers else wrongQuestions.size
        )
        skippedBadge?.setNumber(
            if (resultModel?.isExam == true) resultModel.skippedAnswers else skippedQuestions.size
        )
    }

    override fun onFinished() {
        // Results are saved before navigating away, and then the listener is cleared so that no
        // further controller callbacks reach this activity.
        quizController.saveResults(resultModel)
        DownloadNavigator.open(this, "quiz_results", resultModel?.eventContent)
        quizController.setListener(null)
    }

    override fun onMessage(message: String) {
    }

    /**
     * Supplies the Realm from the base activity's realmInstance, which asks DataHelper for its
     * default instance on each access.
     */
    override fun getRealm(): Realm {
        return realmInstance
    }

    /**
     *  Set style to tab layout badge
     */
    fun setBadgeStyle(badge: BadgeDrawable) {
        // Both colours come from badgeColors applied to the palette of the theme resolved at call
        // time.
        badge.setBackgroundColor(
            badgeColors(ThemeColors.resolve(this).palette).backgroundColor
        )
        badge.setBadgeTextColor(
            badgeColors(ThemeColors.resolve(this).palette).textColor
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result that carries data is applied; cancelled or empty results leave
        // the controller untouched.
        if (resultCode == RESULT_OK) {
            data?.let { intent ->
                if (quizController.getCurrentQuestion() == null) {
                    quizController.setCurrentQuestion(quizController.getQuestions()
                        .firstOrNull { (it.question_id ?: 0) == intent.getIntExtra("ENTITY_ID", 0).toString() })
                }
                // Missing type extras arrive as -1 and are passed on unchanged.
                quizController.applyQuestionSettings(
                    intent.getIntExtra("ENTITY_QUESTION_TYPE_VALUE", -1),
                    intent.getIntExtra("ENTITY_EXPLANATION_TYPE_VALUE", -1),
                    true
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button shows the close icon set in onCreate, so pressing it finishes the
        // activity instead of navigating up.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
