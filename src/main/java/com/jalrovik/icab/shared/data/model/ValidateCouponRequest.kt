/*
 * Serializable request body pairing a coupon code with a telephone number.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ValidateCouponRequest(val code: String, val telephone: String)
