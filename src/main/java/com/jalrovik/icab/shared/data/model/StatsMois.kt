/*
 * Serializable pair of counts, terminees and annulees, each defaulting to zero when the field is
 * absent.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsMois(val terminees: Int = 0, val annulees: Int = 0)
