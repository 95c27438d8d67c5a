package com.jalrovik.icab.mobile.service

import android.content.Context
import com.jalrovik.icab.shared.presentation.auth.PairingListenerViewModel
import org.koin.core.context.GlobalContext

/**
 * Démarre, au lancement, l'écoute des demandes de connexion depuis un navigateur : le
 * [PairingListenerViewModel] de l'app interroge le serveur tant qu'une session est ouverte.
 */
object PairingPollingService {
    fun start(context: Context) {
        GlobalContext.get().get<PairingListenerViewModel>()
    }
}
