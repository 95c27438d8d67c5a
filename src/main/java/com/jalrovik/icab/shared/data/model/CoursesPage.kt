/*
 * Holds one serializable page of courses together with its pagination metadata.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CoursesPage(
    val data: List<Course>,
    val pagination: CourseMeta,
)
