package com.jalrovik.icab.shared.data.model

/**
 * Envelope data of a call whose answer holds nothing to read. It is Unit, so a success sent with
 * no data at all is a success too.
 */
typealias GenericSuccess = Unit
