package com.galmenia.cloudacademyapp.activities.quiz.model

/** How a quiz session was taken; the profile's chart names a session by it in lower case. */
enum class QuizMode { STUDY, TEST }
