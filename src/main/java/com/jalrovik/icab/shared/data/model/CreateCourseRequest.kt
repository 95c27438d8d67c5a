/*
 * Serializable payload for creating a course: service, date, heure and lieu are required, while
 * every other field defaults to null when omitted.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCourseRequest(
    val serviceId: String,
    val date: String,
    val heure: HeureCourse,
    val lieu: LieuCourse,
    val commentaires: String? = null,
    val couponCode: String? = null,
    val organisation: String? = null,
    val vehiculeId: String? = null,
)
