package com.jalrovik.icab.shared.core

/**
 * Infos build appli.
 */
data class BuildInfo(
    val platform: String,
    val versionName: String,
    val versionCode: Int
)
