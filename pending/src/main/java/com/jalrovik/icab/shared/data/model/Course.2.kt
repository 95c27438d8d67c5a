package com.jalrovik.icab.shared.data.model

import com.jalrovik.icab.shared.data.api.sharedJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

val Course.vehiculeInfo: VehiculeEmbedded?
    get() {
        val jsonObj = vehicule as? JsonObject ?: return null
        // Null when vehicule is not a JSON object or fails to decode.
        return runCatching { sharedJson.decodeFromJsonElement<VehiculeEmbedded>(jsonObj) }.getOrNull()
    }

// Lines from the encaissement take precedence over the course decomposition.
val Course.lignesFiscales: List<DecompositionLigne>
    get() {
        // An empty but non-null lignesEffectives still wins; the fallback happens only on null.
        return encaissement?.lignesEffectives
            ?: decomposition
            ?: emptyList()
    }

val Course.tvaLigne: DecompositionLigne?
    get() {
        return lignesFiscales.firstOrNull { it.code == "TVA" }
    }

/**
 * Zero when there is no TVA line.
 */
val Course.tvaMontant: Double
    get() = (tvaLigne?.montant ?: 0.0)

val Course.tvaRate: Double
    get() = (tvaLigne?.valeur ?: 0.0)

val Course.collectes: List<DecompositionLigne>
    get() {
        return lignesFiscales.filter {
            // A null estTaxe counts as not a tax.
            it.estTaxe == true && it.natureTaxe == "COLLECTE"
        }
    }

val Course.chauffeurInfo: ChauffeurEmbedded?
    get() {
        val jsonObj = chauffeur as? JsonObject ?: return null
        return runCatching { sharedJson.decodeFromJsonElement<ChauffeurEmbedded>(jsonObj) }.getOrNull()
    }
