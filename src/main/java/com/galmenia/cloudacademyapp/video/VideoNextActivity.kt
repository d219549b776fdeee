/*
 * Shows the screen between lectures and at the end of a course, and returns the user's choice to
 * the caller through setResult extras. When the intent carries a current child id, it runs a
 * five-second countdown and then returns the course and lecture ids. Without that id, it shows the
 * course-completed layout and may fetch the learning path to offer the step after this course.
 * countdownDisposable is shared by the countdown, click handling, finishing and the pause/resume
 * pair, so every exit path stops the ticker first.
 */
package com.galmenia.cloudacademyapp.video

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import com.galmenia.cloudacademyapp.activities.base.BaseActivity
import com.galmenia.cloudacademyapp.application.GalmeNiaApp
import com.galmenia.cloudacademyapp.models.StripeType
import com.galmenia.cloudacademyapp.models.enumerations.EntityPalette
import com.galmenia.cloudacademyapp.networking.NetworkService
import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID
import com.galmenia.cloudacademyapp.networking.response.v3.Entity
import com.qa.application.R
import databinding.ActivityVideoNextBinding
import com.galmenia.cloudacademyapp.util.gone
import com.galmenia.cloudacademyapp.util.show
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import logging.Logger
import navigation.EntityOpener
import app.services.ThemeColors
import schedulers.ThreadSchedulers

class VideoNextActivity : BaseActivity(), View.OnClickListener {
    private var mainId: String? = null
    private var currentChildId: String? = null
    private var learningPathId: String? = null
    /**
     * Kept so that clicks, finishWithIds and onPause can stop the ticker; onResume restarts the
     * countdown only when this is already disposed.
     */
    private var countdownDisposable: Disposable? = null
    private var lpDisposable: Disposable? = null
    private val countdownSeconds = 5

    private lateinit var binding: ActivityVideoNextBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoNextBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A null currentChildId selects the course-completed screen; mainId and learningPathId are
        // both needed before the learning path is fetched.
        mainId = intent.getStringExtra("extra-options-main-id")
        currentChildId = intent.getStringExtra("extra-options-current-child")
        learningPathId = intent.getStringExtra("extra-lp-id")

        binding.closeButton.setOnClickListener(this)
        binding.rewatchText.setOnClickListener(this)
        binding.courseTitle.text = intent.getStringExtra("extra-options-title")

        if (currentChildId != null) {
            // Immersive full screen while the countdown to the next lecture runs
            binding.closeButton.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
            // The counter lives on GalmeNiaApp, so it survives across instances of this screen; a
            // review is requested from the second countdown onward.
            GalmeNiaApp.nextLectureCountdownCount = GalmeNiaApp.nextLectureCountdownCount + 1
            if (GalmeNiaApp.nextLectureCountdownCount > 1) {
                galmeNiaApplication.requestReview(this)
            }
            startCountdown()
        } else {
            showCourseCompleted()
        }
        binding.courseCompletedLayout.completedCourseTitle.text = getString(R.string.message_congratulations_course)
    }

    private fun showCourseCompleted() {
        binding.courseCompletedLayout.root.show()

        window.statusBarColor = Color.WHITE

        binding.closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close)
                ?.mutate()
                ?.apply {
                    setTint(ThemeColors.resolve(this@VideoNextActivity).palette.neutralDark)
                })

        binding.courseCompletedLayout.rewatchButton.setOnClickListener {
            val intent = Intent().apply {
                putExtra("extra-rewatch", true)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Back from the completed screen calls finishAffinity, which finishes this activity and
        // those below it with the same affinity, rather than returning a result.
        onBackPressedDispatcher.addCallback {
            finishAffinity()
        }

        // This check is what makes the mainId!! inside loadLearningPath's callback hold.
        if (mainId != null && learningPathId != null) {
            loadLearningPath(learningPathId!!)
        }
    }

    private fun startCountdown() {
        binding.courseTitle.visibility = View.VISIBLE
        binding.nextButton.setBackgroundColor(Color.parseColor("#222222"))

        Logger.info("initNextLecture %s %s", mainId, currentChildId)
        binding.nextButton.setOnClickListener {
            finishWithIds(mainId, currentChildId)
        }

        // The interval emits 0, 1, 2, … one second apart, starting immediately; ticks 0 to 4 show
        // 5 down to 1, and tick 5 finishes with the ids.
        countdownDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .subscribeOn(ThreadSchedulers.scheduler())
            .observeOn(ThreadSchedulers.scheduler())
            .subscribe {
                // For example, at tick 3 the text shows 5 - 3 = 2, and the same number picks the
                // plural form.
                if (countdownSeconds.toLong() == it) {
                    finishWithIds(mainId, currentChildId)
                } else {
                    binding.countdownText.text = resources.getQuantityString(
                        R.plurals.cavideo_countdown,
                        (countdownSeconds - it).toInt(),
                        (countdownSeconds - it).toInt()
                    )
                }
            }
    }

    private fun finishWithIds(courseID: String?, lectureID: String?) {
        // Disposing first stops further ticks from calling this method again after the button was
        // pressed.
        countdownDisposable?.dispose()

        val intent = Intent().apply {
            putExtra("extra-result-course-id", courseID)
            putExtra("extra-result-lecture-id", lectureID)
            putExtra("extra-course-title", getIntent().getStringExtra("extra-options-title"))
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun showNextEntity(nextEntity: Entity, lpId: String) {
        binding.courseCompletedLayout.upNextView.show()

        binding.courseCompletedLayout.upNextTitle.text = nextEntity.title
        val drawableIcon =
                EntityPalette.fromStripeType(nextEntity.entityTypeEnum()).getDrawableIcon()
        binding.courseCompletedLayout.nextEntity.show()
        binding.courseCompletedLayout.nextEntity.setOnClickListener {
            // The learning path is wrapped as an Entity built from lpId and passed to EntityOpener
            // along with nextEntity; then finishAffinity closes this screen and the ones below it.
            EntityOpener(this, Entity(compoundId = CompoundID(lpId, StripeType.LEARNING_PATH.toString()))).open(nextEntity)

            finishAffinity()
        }

        // If the palette has no icon for the entity type, the image is left as it is.
        drawableIcon?.let {
            binding.courseCompletedLayout.upNextImage.setImageDrawable(
                ContextCompat.getDrawable(
                    this@VideoNextActivity,
                    it
                )
            )
        }
    }

    override fun onClick(view: View) {
        // Clicks on any registered view stop the countdown, even when the id matches neither
        // branch.
        countdownDisposable?.dispose()

        if (view.id == R.id.close_button) {
            val intent = Intent().apply {
                putExtra("extra-result-close-player", true)
                // The course counts as finished when either id is missing, which matches the case
                // where the completed screen was shown.
                putExtra("extra-result-finished-course", mainId == null || currentChildId == null)
            }
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        } else if (view.id == R.id.rewatch_text) {
            val intent = Intent().apply {
                putExtra("extra-rewatch", true)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Leaving the screen stops the countdown and drops any pending learning-path response; the
     * countdown starts again from the top on return.
     */
    override fun onPause() {
        super.onPause()
        countdownDisposable?.dispose()
        lpDisposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // The first onResume after onCreate sees a live disposable and does nothing; only after
        // onPause disposed it does the countdown restart at 5.
        if (currentChildId != null && countdownDisposable?.isDisposed == true) startCountdown()
    }

    // Returns the step that follows the current item in the learning path, or null if there is none
    fun findNextStep(currentItemId: String, lp: Entity?): Entity? {
        val steps: List<Entity?>? = lp?.steps
        // Steps are matched by compoundId.entityId; a null step or id simply never equals
        // currentItemId.
        val currentIndex = steps?.map { it?.compoundId?.entityId }?.indexOf(currentItemId)

        // An id that is not found gives -1 and so returns the first step. For ids [a, b, c], b
        // gives index 1, next 2 ≤ lastIndex 2, so c is returned; c gives 3 > 2, so the result is
        // null. An empty list has lastIndex -1, and a null lp or null steps list also yields null.
        val next = (currentIndex ?: -1) + 1
        return steps?.lastIndex?.let { total ->
            if (next <= total) {
                return steps[next]
            }
            null
        }
    }

    fun loadLearningPath(lpId: String) {
        lpDisposable =
            NetworkService.getInstance().userEntityDetail(StripeType.LEARNING_PATH.toString(), lpId, false).subscribe({
                // mainId is the course id looked up among the path's steps; the non-null assertion
                // relies on the check in showCourseCompleted.
                val nextStep = findNextStep(mainId!!, it)
                if (nextStep?.isValid() == true) {
                    // If the learning path has no entity id, an empty string is passed as lpId.
                    showNextEntity(nextStep, it?.compoundId?.entityId.orEmpty())
                } else {
                    // An invalid or missing next step hides the next-entity view entirely, while a
                    // failed request only stops its loading state and leaves it visible.
                    binding.courseCompletedLayout.nextEntity.hideLoading()
                    binding.courseCompletedLayout.nextEntity.gone()
                }
            }, {
                binding.courseCompletedLayout.nextEntity.hideLoading()
                Logger.error(it.localizedMessage)
            })
    }

    companion object
}
