package quiz

/** How a quiz is taken: study checks each answer as it is given, test grades the whole session at the end. */
enum class QuizType(val mode: String) { STUDY("study"), TEST("test") }
