/*
 * Serializable record describing one app release.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/**
 * Only releaseNotes has a default and may be omitted; decoding fails if any other field is
 * missing.
 */
@Serializable
data class AppRelease(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
    val mandatory: Boolean,
    val minSupportedVersionCode: Int,
    val publishedAt: String,
    val releaseNotes: String? = null,
)
