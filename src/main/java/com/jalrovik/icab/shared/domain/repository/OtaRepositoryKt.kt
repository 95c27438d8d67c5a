@file:JvmName("OtaRepositoryKt")

package com.jalrovik.icab.shared.domain.repository

import com.jalrovik.icab.shared.core.AppError

/**
 * Erreurs admises comme "aucune MAJ" silencieusement lors d'un check automatique
 * (hors-ligne, erreur serveur, release introuvable).
 */
fun AppError.isBenignOtaError(): Boolean = this is AppError.Network
    || this is AppError.Server
    || this is AppError.NotFound
