/*
 * Serializable dashboard payload where every field has a default, so kotlinx.serialization still
 * decodes JSON that lacks any of them.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DashboardChauffeur(
    val chauffeur: StaffUser? = null,
    val coursesRecentes: List<Course> = emptyList(),
    val gainTotal: Double = 0.0,
    val nombreCourses: Int = 0,
    val statsMois: StatsMois = StatsMois()
)
