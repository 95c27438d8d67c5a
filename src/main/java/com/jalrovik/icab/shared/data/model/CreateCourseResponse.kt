/*
 * Serializable create-course response in which only code is required, while courseId, id and
 * message decode as null when absent.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCourseResponse(
    val courseId: String? = null,
    val id: String? = null,
    val code: String,
    val message: String? = null
)
