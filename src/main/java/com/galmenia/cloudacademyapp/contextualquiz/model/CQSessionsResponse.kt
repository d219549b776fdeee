package com.galmenia.cloudacademyapp.contextualquiz.model

/**
 * The user's answered questions of one contextual quiz.
 */
data class CQSessionsResponse(val sessions: List<ContextualQuestionSession> = emptyList())
