/*
 * Defines a closed two-value choice, DEPART or ARRIVEE, for selecting a target.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

enum class LieuTarget { DEPART, ARRIVEE }
