/*
 * Checks the vehicle pricing rules: the price a vehicle asks for a service, whether it offers that
 * service, and the fee range across a fleet. Each test builds vehicles with the helper below and
 * checks them against one COURSE service priced 1500.
 */
package com.jalrovik.icab.shared.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The price rules behind the service cards and the vehicle slider. */
class PricingRulesTest {
    private val taxi = Service("svc", "Course", montant = 1500.0, categorie = "COURSE")
    private fun vehicule(vararg overrides: ServiceOverride, course: Boolean = true) =
        Vehicule("v", serviceOverrides = overrides.toList(), utilisableCourse = course)

    @Test fun aVehiclePriceIsItsActiveOverrideElseTheServicePrice() {
        assertEquals(2000.0, vehicule(ServiceOverride("svc", 2000.0)).montantPour(taxi), 0.0)
        assertEquals(1500.0, vehicule(ServiceOverride("svc", 2000.0, actif = false)).montantPour(taxi), 0.0)
        // A zero override counts as unset, so the service price applies.
        assertEquals(1500.0, vehicule(ServiceOverride("svc", 0.0)).montantPour(taxi), 0.0)
        assertEquals(1500.0, vehicule(ServiceOverride("other", 900.0)).montantPour(taxi), 0.0)
    }

    @Test fun aVehicleOffersAServiceOnlyWithAnOverrideAndForItsCategory() {
        assertTrue(vehicule(ServiceOverride("svc", 2000.0)).isServiceActif(taxi))
        assertFalse(vehicule().isServiceActif(taxi))
        // With course = false the vehicle isn't usable for rides, so even a matching override
        // doesn't make it offer this COURSE service.
        assertFalse(vehicule(ServiceOverride("svc", 2000.0), course = false).isServiceActif(taxi))
    }

    @Test fun theFeeRangeSpansTheVehiclesThatOfferTheService() {
        val fleet = listOf(vehicule(ServiceOverride("svc", 2000.0)), vehicule(ServiceOverride("svc", 3500.0)), vehicule())
        // The vehicle without an override is left out, so the range runs from 2000 to 3500.
        assertEquals(2000.0 to 3500.0, effectiveFeeRange(taxi, fleet))
        assertNull(effectiveFeeRange(taxi, listOf(vehicule())))
    }
}
