package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Dashboard Partenaire
 */
@Serializable
data class DashboardPartenaire(
    val partenaire: StaffUser? = null,
    val coursesRecentes: List<Course> = emptyList(),
    val gainTotal: Double = 0.0,
    val nombreCourses: Int = 0,
    val vehiculesActifs: Int = 0,
    val statsMois: StatsMois = StatsMois(),
    val revenusParVehicule: List<RevenuVehicule> = emptyList(),
    val revenusParPeriode: List<RevenuPeriode> = emptyList(),
)
