package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Answer to an approve or reject of a pairing; callers only look at success. */
@Serializable
class PairingActionResponse
