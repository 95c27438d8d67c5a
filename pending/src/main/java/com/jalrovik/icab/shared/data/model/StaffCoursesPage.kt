/*
 * Serializable page of Course items with CourseMeta, where data and meta fall back to their
 * defaults when absent from the decoded input.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StaffCoursesPage(
    val data: List<Course> = emptyList(),
    val meta: CourseMeta = CourseMeta()
)
