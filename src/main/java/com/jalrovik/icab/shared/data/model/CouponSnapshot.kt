/*
 * Serializable coupon record: a required code, with montantReduction and type defaulting to null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CouponSnapshot(
    val code: String,
    val montantReduction: Double? = null,
    val type: String? = null
)
