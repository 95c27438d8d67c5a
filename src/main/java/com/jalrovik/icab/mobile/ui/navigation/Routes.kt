/*
 * Keeps the route strings in one object so every navigate call targets the same literal; path
 * prefixes group the onboarding and booking screens.
 */
package com.jalrovik.icab.mobile.ui.navigation

/** Définitions des routes de navigation. */
object Routes {
  const val SPLASH = "splash"
  const val ONBOARDING_PHONE = "onboarding/phone"
  const val ONBOARDING_OTP = "onboarding/otp"
    /** Après OTP succès : création compte. */
    const val ONBOARDING_FINALIZE = "onboarding/finalize"
  const val LOGIN = "login"
  const val FORGOT_PASSWORD = "forgot-password"
    const val ONBOARDING_TYPE = "onboarding/type-compte"
    const val ONBOARDING_IDENTITY = "onboarding/identite"
    const val ONBOARDING_GENDER = "onboarding/genre"
  const val HOME = "home"
  const val MA_PIECE = "ma-piece"
  const val BOOKING_LIEUX = "booking/lieux"
  const val BOOKING_VEHICLE = "booking/vehicle"
  const val BOOKING_SUMMARY = "booking/summary"
  const val SERVICE_TAXI = "booking/service-taxi"
  const val SERVICE_LOCATION = "booking/service-location"
  /**
   * The braces mark an argument slot that courseDetail fills, so courseDetail("42") yields
   * "course-detail/42", which matches this pattern.
   */
  const val COURSE_DETAIL = "course-detail/{id}"
  fun courseDetail(id: String) = "course-detail/$id"
}
