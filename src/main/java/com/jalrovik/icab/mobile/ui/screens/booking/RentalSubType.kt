/*
 * Declares exactly two RentalSubType constants, SEDAN and PICKUP, carrying no other data.
 */
package com.jalrovik.icab.mobile.ui.screens.booking

enum class RentalSubType { SEDAN, PICKUP }
