/*
 * Receives the SMS Retriever broadcast and passes the first run of six digits in the message to a
 * callback held in Compose State. Reading callback.value at delivery time calls the latest lambda,
 * not the one present at construction.
 */
package com.jalrovik.icab.mobile.otp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.State
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * BroadcastReceiver pour SmsRetriever.
 * Consomme l'intent SMS_RETRIEVED, extrait le code OTP 6 chiffres et le remonte au callback.
 */
class SmsOtpReceiver(
    private val callback: State<(String) -> Unit>
) : BroadcastReceiver() {

    override fun onReceive(ctx: Context?, intent: Intent?) {
        // A null intent, another action, missing extras or a status that is not a Status each end
        // handling with no log.
        if (intent == null) return
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return

        val extras = intent.extras ?: return
        @Suppress("DEPRECATION")
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return

        when (status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                // A missing message becomes empty, so find returns null and the warning branch
                // runs. For "Code 1234567" the match is "123456", the first six digits.
                val smsMessage = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty()
                val otp = OTP_REGEX.find(smsMessage)?.value
                if (otp != null) {
                    Log.i(TAG, "SMS OTP capturé")
                    callback.value(otp)
                } else {
                    Log.w(TAG, "SMS reçu mais aucun code 6 chiffres trouvé")
                }
            }
            CommonStatusCodes.TIMEOUT -> {
                Log.i(TAG, "SmsRetriever timeout (5 min), fallback saisie manuelle.")
            }
            else -> {
                Log.w(TAG, "SmsRetriever statut inconnu : ${status.statusCode}")
            }
        }
    }
}
