/*
 * Derives short hashes of the app from its package name and signing certificates, one per signer.
 * computeAppSignatures gets the signers from readPackageSignatures and runs each through
 * hashSignature, which hashes "<package> <certificate chars>" with SHA-256 and Base64-encodes a
 * truncated prefix. logAppSignatures only prints that result. Failures become empty lists or
 * dropped entries rather than exceptions.
 */
package com.jalrovik.icab.mobile.otp

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Utilitaire de calcul du hash d'application pour l'API SMS Retriever.
 *
 * Le hash est derive uniquement de donnees publiques de l'application : nom de package et
 * certificat de signature.
 */
object AppSignatureHelper {

    private const val TAG = "OtpAppHash"
    private const val HASH_TYPE = "SHA-256"
    private const val NUM_HASHED_BYTES = 9
    private const val NUM_BASE64_CHAR = 11

    /**
     * Calcule le(s) hash(es) de l'application, un par certificat de signature.
     * Retourne une liste vide si aucune signature n'est trouvee.
     */
    fun computeAppSignatures(context: Context): List<String> {
        val signatures = readPackageSignatures(context)
        if (signatures.isEmpty()) {
            Log.w(TAG, "No package signature found for ${context.packageName}")
            return emptyList()
        }
        val packageName = context.packageName
        // mapNotNull drops signatures whose hashing returned null, so the result can be shorter
        // than signatures, or even empty, at this point.
        return signatures.mapNotNull { signature -> hashSignature(packageName, signature) }
    }

    /**
     * Journalise le(s) hash(es) dans Logcat.
     */
    fun logAppSignatures(context: Context) {
        val hashes = computeAppSignatures(context)
        if (hashes.isEmpty()) {
            Log.w(TAG, "Aucun hash calculé — vérifier la signature de l'APK.")
            return
        }
        hashes.forEachIndexed { index, hash ->
            Log.i(TAG, "App hash #$index pour SMS Retriever : $hash")
        }
        Log.i(TAG, "À transmettre au backend JalroVik : suffixer les SMS OTP avec « $hashes »")
    }

    private fun readPackageSignatures(context: Context): Array<Signature> {
        val packageManager = context.packageManager
        val packageName = context.packageName
        return try {
            // From API 28 the signers come from signingInfo.apkContentsSigners; older versions use
            // the deprecated signatures field. Either null result becomes an empty array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                ).signatures ?: emptyArray()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package yields an empty array, which computeAppSignatures treats the same
            // as having no signature.
            Log.e(TAG, "Package introuvable : $packageName", e)
            emptyArray()
        }
    }

    private fun hashSignature(packageName: String, signature: Signature): String? {
        // Format : "<packageName> <charsString-du-certificat>"
        val appInfo = "$packageName ${signature.toCharsString()}"
        return try {
            val digest = MessageDigest.getInstance(HASH_TYPE)
            // apply feeds the UTF-8 bytes into the fresh digest and returns it, so digest() hashes
            // exactly appInfo.
            val hashedBytes = digest.apply { update(appInfo.toByteArray(StandardCharsets.UTF_8)) }.digest()
            val truncated = hashedBytes.copyOfRange(0, NUM_HASHED_BYTES)
            // Example: the 32-byte digest is cut to bytes 0..8. Those 9 bytes encode to 12 Base64
            // characters without padding or line breaks, and take keeps the first 11, so every
            // hash has the same length.
            Base64.encodeToString(truncated, Base64.NO_PADDING or Base64.NO_WRAP)
                .take(NUM_BASE64_CHAR)
        } catch (e: NoSuchAlgorithmException) {
            // Returning null instead of throwing lets the caller skip just this signature.
            Log.e(TAG, "Algorithme $HASH_TYPE indisponible", e)
            null
        }
    }
}
