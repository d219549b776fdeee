/*
 * Callbacks a presenter uses to update the quiz mode screen: the chosen quiz and mode, difficulty,
 * the premium prompt and the slide direction.
 */
package quizmode

import quiz.QuizType

/** The quiz mode screen as QuizModePresenter drives it. */
interface QuizModeView {
    fun onQuizSelected(sessionId: String, quizType: QuizType, recommendedTitle: String?, position: Int?)
    fun onStudyModeChanged(studyMode: Boolean?)
    fun onTestModeChanged(testMode: Boolean?)
    fun showPremiumDialog(content: String)
    fun resetIntermediateLayout()
    fun updateDifficulty(difficulty: Difficulty)
    fun onSlideChanged(forward: Boolean?, reverse: Boolean?)
}
