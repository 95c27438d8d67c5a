/*
 * Runs once at process start to set up app-wide services in a fixed order: it points the API
 * client at the server named by the icab.api.baseUrl system property, initializes MapLibre, then
 * starts Koin with build info and an Android module. After that it logs the app's signing
 * signatures and starts pairing polling.
 */
package com.jalrovik.icab.mobile

import android.app.Application
import android.content.Context
import com.jalrovik.icab.mobile.ota.OtaInstaller
import com.jalrovik.icab.mobile.otp.AppSignatureHelper
import com.jalrovik.icab.mobile.service.PairingPollingService
import com.jalrovik.icab.shared.core.BuildInfo
import com.jalrovik.icab.shared.di.initKoin
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.logger.Level
import org.koin.dsl.module
import org.maplibre.android.MapLibre
import org.maplibre.android.WellKnownTileServer

class IcabApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Override API base URL (the setting icab.api.baseUrl points a run at another server)
        com.jalrovik.icab.shared.data.api.ApiConfig.overrideBaseUrl(
            System.getProperty("icab.api.baseUrl", "https://api.example"),
        )

        MapLibre.getInstance(this, null, WellKnownTileServer.MapLibre)

        val buildInfo = BuildInfo(
            platform = "android",
            versionName = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE,
        )
        val androidModule = module {
            single {
                OtaInstaller(androidContext())
            }
        }
        // Build info tags this platform as android, with version values taken from the generated
        // BuildConfig.
        initKoin(buildInfo) {
            androidLogger(Level.INFO)
            androidContext(this@IcabApplication)
            modules(androidModule)
        }

        // Log the app's signing signatures
        AppSignatureHelper.logAppSignatures(this)

        // Start polling for device pairing
        PairingPollingService.start(this)
    }
}
