package com.jalrovik.icab.mobile.otp

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.auth.api.phone.SmsRetriever

internal const val TAG = "SmsOtpRetriever"

/** Premier groupe de 6 chiffres consecutifs dans le SMS. */
internal val OTP_REGEX = Regex("""(\d{6})""")

/**
 * Ecoute les SMS OTP via l'API SMS Retriever tant que le composable est affiche.
 *
 * - demarre SmsRetriever au montage ;
 * - enregistre un BroadcastReceiver pour capter le SMS ;
 * - remonte le code 6 chiffres au consommateur via [onCodeReceived] ;
 * - desenregistre le receiver a la sortie de composition.
 */
@Composable
fun SmsOtpListener(onCodeReceived: (String) -> Unit) {
    val context = LocalContext.current
    // Lets the effect, registered once, call the latest lambda without registering the receiver
    // again.
    val callback = rememberUpdatedState(onCodeReceived)

    DisposableEffect(Unit) {
        val receiver = SmsOtpReceiver(callback)
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 requires an explicit export flag. The broadcast comes from another process,
            // and SEND_PERMISSION limits senders to holders of that permission.
            context.registerReceiver(
                receiver,
                filter,
                SmsRetriever.SEND_PERMISSION,
                null,
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
        }

        // Started after registration, so a matching SMS cannot arrive while no receiver is in
        // place.
        SmsRetriever.getClient(context).startSmsRetriever()
            .addOnSuccessListener { Log.i(TAG, "SmsRetriever démarré (fenêtre 5 min ouverte).") }
            .addOnFailureListener { e -> Log.e(TAG, "Échec démarrage SmsRetriever", e) }

        onDispose {
            try {
                // Any failure here is only logged, so disposal never throws.
                context.unregisterReceiver(receiver)
            } catch (e: Throwable) {
                Log.w(TAG, "unregisterReceiver a échoué : ${e.message}")
            }
        }
    }
}
