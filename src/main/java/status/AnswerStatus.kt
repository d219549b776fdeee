package status

/** How a question of a graded session ended. */
enum class AnswerStatus { CORRECT, WRONG, SKIPPED }
