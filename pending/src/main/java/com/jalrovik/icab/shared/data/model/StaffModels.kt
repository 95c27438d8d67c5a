/*
 * Builds a display label for a StaffVehicule by joining marque and modele.
 */
package com.jalrovik.icab.shared.data.model

fun StaffVehicule.libelle(): String {
    val v = listOfNotNull(marque, modele).joinToString(" ").trim()
    // When marque and modele give only blanks, code is used first, then plaque, then the fixed
    // text "Véhicule".
    return v.ifBlank { code ?: plaque ?: "Véhicule" }
}
