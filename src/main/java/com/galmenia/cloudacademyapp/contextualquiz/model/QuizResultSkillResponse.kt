package com.galmenia.cloudacademyapp.contextualquiz.model

/** The outcome of a contextual quiz as the platform keeps it: how each answered question ended. */
class QuizResultSkillResponse(val sessions: List<ContextualQuestionSession>, val total: Int) {
    val correct get() = sessions.count { it.status == "CORRECT" }
}
