/*
 * Models a ride record decoded with kotlinx.serialization and adds read-only extension properties
 * that derive tax figures and decode loosely typed embedded objects. The TVA and collecte
 * properties filter the list from lignesFiscales, so they follow its choice between encaissement
 * and decomposition. The chauffeur and vehicule fields stay raw JsonElement values and are decoded
 * again on each access with sharedJson, giving null when absent, not an object, or not decodable.
 */
package com.jalrovik.icab.shared.data.model

import com.jalrovik.icab.shared.data.api.sharedJson

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Only id, code and status are required when decoding; every other field defaults to null when
 * missing.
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

val Course.vehiculeInfo: VehiculeEmbedded?
    get() {
        val jsonObj = vehicule as? JsonObject ?: return null
        return runCatching { sharedJson.decodeFromJsonElement<VehiculeEmbedded>(jsonObj) }.getOrNull()
    }

// Lines from the encaissement take precedence over the course decomposition.
val Course.lignesFiscales: List<DecompositionLigne>
    get() {
        // A non-null but empty lignesEffectives still wins, giving an empty list without falling
        // back to decomposition.
        return encaissement?.lignesEffectives
            ?: decomposition
            ?: emptyList()
    }

val Course.tvaLigne: DecompositionLigne?
    get() {
        // Only the first line coded TVA is used; tvaMontant and tvaRate fall back to 0.0 when no
        // such line exists.
        return lignesFiscales.firstOrNull { it.code == "TVA" }
    }

val Course.tvaMontant: Double
    get() = (tvaLigne?.montant ?: 0.0)

val Course.tvaRate: Double
    get() = (tvaLigne?.valeur ?: 0.0)

val Course.collectes: List<DecompositionLigne>
    get() {
        return lignesFiscales.filter {
            // estTaxe is compared to true, so a line whose flag is null is excluded.
            it.estTaxe == true && it.natureTaxe == "COLLECTE"
        }
    }

val Course.chauffeurInfo: ChauffeurEmbedded?
    get() {
        val jsonObj = chauffeur as? JsonObject ?: return null
        return runCatching { sharedJson.decodeFromJsonElement<ChauffeurEmbedded>(jsonObj) }.getOrNull()
    }
