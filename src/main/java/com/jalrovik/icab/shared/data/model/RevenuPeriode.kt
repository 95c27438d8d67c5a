/*
 * Holds one period's revenue amount and ride count; every field has a default, so absent keys
 * still decode.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RevenuPeriode(
    val periode: String = "",
    val montantRevenu: Double = 0.0,
    val nombreCourses: Int = 0
)
