package quizdata.type

/** Where a contextual quiz question stands: SKIPPED until its answer is checked. */
enum class QuestionAnswerStatus { SKIPPED, CORRECT, WRONG }
