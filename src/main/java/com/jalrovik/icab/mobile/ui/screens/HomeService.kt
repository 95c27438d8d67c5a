package com.jalrovik.icab.mobile.ui.screens

/** Services proposés par les boutons de l'accueil. */
enum class HomeService {
    /**
     * Ordinals follow declaration order: TAXI is 0 and RENTAL is 1.
     */
    TAXI,
    RENTAL,
}
