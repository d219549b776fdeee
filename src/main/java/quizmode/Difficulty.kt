package quizmode

/** The question level a study session keeps; NONE is no choice yet. */
enum class Difficulty { BEGINNER, INTERMEDIATE, ADVANCED, NONE }
