package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A bookable service; [categorie] is "COURSE" (taxi) or "LOCATION" (rental). */
@Serializable
data class Service(
    @SerialName("_id") val id: String,
    val title: String,
    val montant: Double,
    val categorie: String? = null,
    val frequence: String = "",
)
