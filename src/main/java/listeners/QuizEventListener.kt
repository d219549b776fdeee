package listeners

/** A screen that shows the events of a quiz session (see quiz.QuizController). */
interface QuizEventListener
