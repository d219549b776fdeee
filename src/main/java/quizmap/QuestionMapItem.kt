package quizmap

/** One question in the question picker: its position and whether it has an answer. */
class QuestionMapItem(val position: Int, val answered: Boolean)
