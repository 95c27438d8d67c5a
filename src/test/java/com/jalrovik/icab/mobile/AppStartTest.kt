/*
 * Robolectric tests of what MainActivity does at launch: the location permission request, the OTP
 * app-hash log, and the update gate. The update tests publish a release on the runner's backend
 * replacement, then either drive the dialog through the UI or call the repository and installer
 * taken from the Koin context. That context must already be running when a test body reads it.
 * tearDown restores release 11 from the stub APK and stops Koin, so every test starts from the
 * same release and a fresh container.
 */
package com.jalrovik.icab.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrovik.icab.mobile.ota.OtaInstaller
import com.jalrovik.icab.mobile.otp.AppSignatureHelper
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.data.api.AppVersionApi
import com.jalrovik.icab.shared.domain.repository.OtaRepository
import com.jalrovik.icab.shared.domain.repository.UpdateDecision
import com.jalrovik.icab.test.IcabTestRunner
import com.jalrovik.icab.test.IcabTestRunner.Companion.backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.security.MessageDigest
import java.util.Base64

/** What the start does: permission request, SMS app hash, and the update gate over the app. */
@RunWith(IcabTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<IcabApplication>()

    /**
     * Runs after each test. It republishes version code 11, non-mandatory, so a release published
     * by one test does not gate the next.
     */
    @After fun tearDown() {
        backend.publishRelease(11, "0.2.0", false, File("stubs/backend/release/icab-0.2.0.apk").readBytes())
        stopKoin()
    }

    /**
     * Polls for up to 10 seconds until at least one node carries exactly this text.
     */
    private fun waitForText(text: String) = rule.waitFor(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun launchAsksForLocationPermission() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            rule.waitForIdle()
            // Reads the last permission request Robolectric recorded for this activity.
            val asked = shadowOf(activity).lastRequestedPermission
            assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }

    /**
     * Builds the expected hash the same way: SHA-256 of "packageName signatureChars", then the
     * first 9 bytes in standard Base64 without padding, cut to 11 characters (9 bytes give 12
     * characters). The loop tries up to 500 byte patterns and keeps the first whose hash holds '+'
     * or '/'. Only then would URL-safe Base64 give a different string, so the assertion can tell
     * the two alphabets apart.
     */
    @Test fun appHashIsLoggedInTheRetrieversBase64() {
        // A certificate whose hash has a '+' or '/' in its first 11 characters, where URL-safe
        // Base64 would differ.
        val (signature, expected) = (1..500).asSequence().map { i ->
            val sig = Signature(ByteArray(32) { (it * 7 + i).toByte() })
            val digest = MessageDigest.getInstance("SHA-256").digest("${app.packageName} ${sig.toCharsString()}".toByteArray())
            sig to Base64.getEncoder().withoutPadding().encodeToString(digest.copyOfRange(0, 9)).take(11)
        }.first { (_, hash) -> hash.contains('+') || hash.contains('/') }
        // The chosen signature is put into the shadow package info, so logAppSignatures reads it
        // as the app's own signature.
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(signature))
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
        // The log is cleared first, so only the lines written by this call are checked.
        ShadowLog.clear()
        AppSignatureHelper.logAppSignatures(app)
        assertTrue(ShadowLog.getLogsForTag("OtpAppHash").any { it.msg.endsWith(": $expected") })
    }

    /**
     * A non-mandatory release 12 shows the update dialog. "Plus tard" removes it and leaves the
     * start screen with "Commencer" usable.
     */
    @Test fun optionalUpdateCanBePutOff() {
        backend.publishRelease(12, "0.3.0", mandatory = false, bytes = "release 0.3.0".toByteArray())
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Mise à jour disponible")
        rule.onNodeWithText("Plus tard").performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Mise à jour disponible")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Commencer").assertExists()
    }

    /**
     * A mandatory release hides "Commencer". Pressing the update button must end in an ACTION_VIEW
     * intent for the APK MIME type, through the file provider URI named after version code 13. The
     * cached file must hold exactly the published bytes.
     */
    @Test fun mandatoryUpdateBlocksTheAppAndInstallsTheVerifiedFile() {
        backend.publishRelease(13, "0.4.0", mandatory = true, bytes = "release 0.4.0".toByteArray())
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Mise à jour obligatoire")
        rule.onNodeWithText("Commencer").assertDoesNotExist()
        rule.onNodeWithText("Mettre à jour").performClick()
        var started: Intent? = null
        rule.waitFor(10_000) {
            // Takes started activities one by one until an ACTION_VIEW intent appears. Other
            // intents started earlier are consumed and skipped.
            started = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            started != null
        }
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("content://com.jalrovik.icab.mobile.fileprovider/ota/icab-13.apk", started!!.data.toString())
        assertEquals("release 0.4.0", File(app.cacheDir, "ota/icab-13.apk").readText())
    }

    /**
     * The release is published unmarked but with minSupportedVersionCode 12. checkForUpdate must
     * still decide Mandatory, so the minimum alone forces the update.
     */
    @Test fun aReleaseAboveTheMinimumSupportedIsMandatoryEvenUnmarked() = runBlocking {
        backend.publishRelease(12, "0.3.0", mandatory = false, bytes = "release 0.3.0".toByteArray(), minSupportedVersionCode = 12)
        val decision = (GlobalContext.get().get<OtaRepository>().checkForUpdate() as ApiResult.Success).data
        assertTrue(decision is UpdateDecision.Mandatory)
    }

    /**
     * The release's sha256 is replaced with another value, so the downloaded bytes no longer match
     * it. install must fail, and no installer activity may be started.
     */
    @Test fun aFileWhoseHashDiffersIsRefused() = runBlocking {
        backend.publishRelease(12, "0.3.0", mandatory = false, bytes = "release 0.3.0".toByteArray())
        val release = (GlobalContext.get().get<AppVersionApi>().getLatest("android") as ApiResult.Success).data
        val result = GlobalContext.get().get<OtaInstaller>().install(release.copy(sha256 = "0".repeat(64)))
        assertTrue(result.isFailure)
        assertNull(generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW })
    }
}
