/*
 * Derives a vehicle's display label, its price for a service and whether it offers that service,
 * using its per-service overrides. It also computes the price range for one service across a list
 * of vehicles.
 */
package com.jalrovik.icab.shared.data.model

fun Vehicule.libelle(): String {
    val base = listOfNotNull(marque, modele).joinToString(" ").trim()
    // Blank when marque and modele are both null or blank; then code, then plaque, then a fixed
    // label is used.
    return base.ifBlank { code ?: plaque ?: "Véhicule" }
}

fun Vehicule.modeleSeul(): String = modele?.takeIf { it.isNotBlank() } ?: libelle()

fun Vehicule.montantPour(service: Service): Double {
    val override = serviceOverrides.firstOrNull { it.service == service.id && it.isCompatible }
    return override?.montant ?: service.montant
}

fun Vehicule.isActifPourCategorie(categorie: String?): Boolean = when (categorie) {
    "COURSE" -> utilisableCourse
    "LOCATION" -> utilisableLocation
    else -> true
}

fun Vehicule.isServiceActif(service: Service): Boolean {
    if (!isActifPourCategorie(service.categorie)) return false
    // A vehicle with no override for the service counts as inactive for it.
    val override = serviceOverrides.firstOrNull { it.service == service.id } ?: return false
    return override.isCompatible
}

private val ServiceOverride.isCompatible: Boolean
    get() = actif && montant > 0.0

/**
 * Returns null when no vehicle offers the service; e.g. active overrides of 12.0 and 20.0 give
 * 12.0 to 20.0.
 */
fun effectiveFeeRange(service: Service, vehicules: List<Vehicule>): Pair<Double, Double>? {
    val actifs = vehicules.filter { it.isServiceActif(service) }
    if (actifs.isEmpty()) return null
    val montants = actifs.map { it.montantPour(service) }
    return montants.min() to montants.max()
}
