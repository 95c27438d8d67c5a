package com.jalrovik.icab.mobile.ui

import com.jalrovik.icab.shared.data.model.Lieu

/** Montant entier en FCFA, milliers séparés par des espaces. */
fun formatFcfa(montant: Double): String {
    // Fractions are dropped by truncating toward zero, so 1999.9 shows as 1 999.
    val s = montant.toLong().toString()
    val sb = StringBuilder()
    for (i in s.indices) {
        val c = s[i]
        // A space goes before each digit that starts a group of three counted from the right, so
        // 1234567 becomes 1 234 567.
        if (i > 0 && (s.length - i) % 3 == 0) sb.append(' ')
        sb.append(c)
    }
    return "$sb FCFA"
}

/** Vrai si le statut correspond à une course non terminée. */
fun isCourseActive(status: String): Boolean =
    when (status.uppercase().filter { it != '_' }) {
        "PENDING", "WAITING", "STARTED", "CONFIRMED" -> true
        else -> false
    }

/** Libellé FR d'un statut course. */
fun statutCourseLabel(status: String): String =
    when (status.uppercase().filter { it != '_' }) {
        "PENDING" -> "En attente"
        "WAITING" -> "Chauffeur sur place"
        "CONFIRMED" -> "Confirmée"
        "STARTED" -> "En cours"
        "COMPLETED" -> "Terminée"
        "CANCELED", "CANCELLED" -> "Annulée"
        else -> status.filter { it != '_' }.lowercase().replaceFirstChar { it.uppercase() }
    }

/** « JJ/MM/AAAA · HH:MM » depuis une date ISO. */
fun formatDateHeure(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    val parts = iso.take(10).split("-")
    val date = if (parts.size == 3) "${parts[2]}/${parts[1]}/${parts[0]}" else iso.take(10)
    val i = iso.indexOf('T')
    // Keeps only the five characters HH:MM after 'T', dropping seconds and zone; a shorter time
    // part leaves just the date.
    val heure = if (i >= 0 && iso.length >= i + 6) iso.substring(i + 1, i + 6) else ""
    return if (heure.isNotEmpty()) "$date · $heure" else date
}

/** Position (latitude, longitude) d'un lieu pour la carte ; null s'il manque une coordonnée. */
internal fun Lieu.point(): Pair<Double, Double>? = latitude?.let { lat -> longitude?.let { lng -> lat to lng } }
