package com.galmenia.cloudacademyapp.networking.response

import com.galmenia.cloudacademyapp.networking.response.v3.CompoundID

/**
 * Content assigned to the user by the company, oldest due first.
 */
data class AssignmentsResponse(val results: List<Assignment>? = null)

data class Assignment(
    val id: Int = 0,
    val title: String? = null,
    val dueDate: String? = null,
    val completed: Boolean = false,
    val compoundId: CompoundID? = null
)
