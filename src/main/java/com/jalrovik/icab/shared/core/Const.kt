/*
 * Declares shared constants: status codes for courses, gender, customer type, identity documents,
 * document review and account state, plus error codes, all as strings wrapped in double
 * underscores, followed by numeric defaults for the map, country, phone and one-time code
 * settings.
 */
package com.jalrovik.icab.shared.core

const val COURSE_PENDING = "__PENDING__"

const val COURSE_CONFIRMED = "__CONFIRMED__"

const val COURSE_WAITING = "__WAITING__"

const val COURSE_STARTED = "__STARTED__"

const val COURSE_COMPLETED = "__COMPLETED__"

const val COURSE_CANCELLED = "__CANCELLED__"

const val HOMME = "__HOMME__"

const val FEMME = "__FEMME__"

const val PARTICULIER = "__PARTICULIER__"

const val ENTREPRISE = "__ENTREPRISE__"

const val HOTEL = "__HOTEL__"

const val CNI = "__CNI__"

const val PASSEPORT = "__PASSEPORT__"

const val PERSONNEL = "__PERSONNEL__"

const val PIECE_SANS_PIECE = "__PIECE_SANS_PIECE__"

const val PIECE_EN_ATTENTE = "__PIECE_EN_ATTENTE__"

const val PIECE_VALIDEE = "__PIECE_VALIDEE__"

const val PIECE_REJETEE = "__PIECE_REJETEE__"

/**
 * Error codes use the same double-underscore format as the status codes, so the string alone does
 * not say which group it belongs to.
 */
const val ERR_NOT_AUTHORIZED = "__NOT_AUTHORIZED__"

const val ERR_COMPTE_REQUIS = "__COMPTE_REQUIS__"

const val ERR_COMPTE_EXISTANT = "__COMPTE_EXISTANT__"

const val ERR_IDENTIFIANTS_INVALIDES = "__IDENTIFIANTS_INVALIDES__"

const val ERR_INVALID_SESSION = "__INVALID_SESSION__"

const val ERR_NO_SESSION = "__NO_SESSION__"

const val ERR_NOT_FOUND = "__NOT_FOUND__"

const val ERR_DUPLICATION = "__DUPLICATION__"

const val ERR_DEJA_ENCAISSE = "__DEJA_ENCAISSE__"

const val ERR_ATTEMPT_DELAY = "__ATTEMPT_DELAY__"

const val ERR_OTP_EXPIRED = "__OTP_EXPIRED__"

const val ERR_OTP_INVALID = "__OTP_INVALID__"

const val ERR_OTP_MAX_ATTEMPTS = "__OTP_MAX_ATTEMPTS__"

const val ERR_OTP_RATE_LIMITED = "__OTP_RATE_LIMITED__"

const val ERR_OTP_OPERATOR_BLOCKED = "__OTP_OPERATOR_BLOCKED__"

const val ERR_INVALID_ENTRIES = "__INVALID_ENTRIES__"

const val ERR_INTERNAL = "__INTERNAL_ERROR__"

const val ACTIVE = "__ACTIVE__"

const val INACTIVE = "__INACTIVE__"

const val DELETED = "__DELETED__"

const val DEFAULT_LATITUDE = 13.5117

const val DEFAULT_LONGITUDE = 2.1251

const val DEFAULT_ZOOM = 12.0

const val COUNTRY_CODE_ISO = "NE"

/**
 * PhoneUtils keeps its own private copies of this prefix and of the eight-digit local length, so
 * changing these values leaves its parsing unchanged.
 */
const val PHONE_DIAL_PREFIX = "+227"

const val MAX_COURSES_SANS_COMPTE = 2

/**
 * The one-time code expiry is counted in minutes and the resend delay in seconds.
 */
const val OTP_CODE_LENGTH = 6

const val OTP_EXPIRY_MINUTES = 10

const val OTP_RESEND_DELAY_SECONDS = 30

const val PHONE_LOCAL_LENGTH = 8
