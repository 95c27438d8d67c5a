/*
 * Serializable client record holding an id, code, name, phone, email and position.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so missing keys still decode; id maps to the "_id" key.
 */
@Serializable
data class ClientEmbedded(
    @SerialName("_id") val id: String? = null,
    val code: String? = null,
    val noms: String? = null,
    val telephone: String? = null,
    val email: String? = null,
    val position: ChauffeurPosition? = null,
)
