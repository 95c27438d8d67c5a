/*
 * Returns a random UUID from java.util.UUID as a hyphenated 36-character string.
 */
package com.jalrovik.icab.shared.core

import java.util.UUID

fun generateUuid(): String = UUID.randomUUID().toString()
