/*
 * Serializable payload of device, platform and app version strings; telephone is optional and
 * defaults to null.
 */
package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
data class InstallRegisterRequest(
    val deviceId: String,
    val platform: String,
    val telephone: String? = null,
    val appVersion: String,
)
