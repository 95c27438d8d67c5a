package com.jalrovik.icab.shared.data.api

/**
 * Android source set default base URL.
 * Can be replaced at runtime via ApiConfig.overrideBaseUrl(...).
 */
internal val PLATFORM_DEFAULT_BASE_URL: String = "https://ride-app.example"
