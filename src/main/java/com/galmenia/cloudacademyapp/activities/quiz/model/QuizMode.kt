package com.galmenia.cloudacademyapp.activities.quiz.model

/** The profile's name for how a quiz session was taken. */
typealias QuizMode = quiz.QuizType
