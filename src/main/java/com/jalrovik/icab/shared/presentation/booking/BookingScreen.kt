package com.jalrovik.icab.shared.presentation.booking

/** What a booking screen shows: the services still loading, or the services to choose from. */
enum class BookingScreen { LoadingServices, Services }
