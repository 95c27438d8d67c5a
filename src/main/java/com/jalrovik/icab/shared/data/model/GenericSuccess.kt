package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Envelope data of a call whose answer holds nothing to read. */
@Serializable
class GenericSuccess
