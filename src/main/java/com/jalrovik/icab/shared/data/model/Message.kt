/*
 * Holds one serializable message; the JSON key "_id" maps onto id.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing optional keys decode as null, and a missing lu decodes as false.
 */
@Serializable
data class Message(
    @SerialName("_id") val id: String,
    val titre: String,
    val contenu: String,
    val type: String? = null,
    val courseCode: String? = null,
    val lu: Boolean = false,
    val createdAt: String? = null
)
