package com.jalrovik.icab.shared.data.model

import kotlinx.serialization.Serializable

/** Address details of a geocoding result; none is read. */
@Serializable
class GeocodeAddress
