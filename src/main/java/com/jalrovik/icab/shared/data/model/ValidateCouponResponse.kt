/*
 * Serializable coupon check result where only valid is required and the other fields decode to
 * null when absent.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ValidateCouponResponse(
    val valid: Boolean,
    val raison: String? = null,
    val montantReduction: Double? = null,
    val type: String? = null,
)
