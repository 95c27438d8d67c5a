package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id, code and status lack defaults, so a payload missing any of them fails to decode; id is
 * read from the "_id" key. chauffeur and vehicule stay raw JsonElement, so any JSON shape there
 * decodes.
 */
@Serializable
data class Course(
    @SerialName("_id") val id: String,
    val code: String,
    val status: String,
    val date: String? = null,
    val heure: HeureCourse? = null,
    val lieu: LieuCourse? = null,
    val service: Service? = null,
    val client: ClientEmbedded? = null,
    val commentaires: String? = null,
    val montantHT: Double? = null,
    val montantTTC: Double? = null,
    val decomposition: List<DecompositionLigne>? = null,
    val coupon: CouponSnapshot? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val canceledAt: String? = null,
    val messageAnnulation: String? = null,
    val route: CourseRoute? = null,
    val actualRoute: CourseRoute? = null,
    val chauffeur: JsonElement? = null,
    val fraisAnnulation: Double? = null,
    val montantFactureAnnulation: Double? = null,
    val montantFinal: Double? = null,
    val modePaiementClient: String? = null,
    val encaissement: CourseEncaissement? = null,
    val vehicule: JsonElement? = null,
    val pourcentagePartenaire: Int? = null,
)
