package com.jalrovik.icab.shared.presentation.auth

/** Steps of the password reset flow: phone entry, then OTP with the new password. */
enum class PasswordResetStep { Phone, OtpAndPassword }
