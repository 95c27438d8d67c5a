/*
 * Checks PhoneUtils on Niger numbers. toCompact turns each written form into +227 followed by
 * eight digits, and returns null for a wrong length, another country code or a stray character.
 * toDisplay groups the digits in pairs after the prefix.
 */
package com.jalrovik.icab.shared.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneUtilsTest {
    @Test fun normalisesEveryWrittenFormOfANigerNumber() {
        assertEquals("+22790123456", PhoneUtils.toCompact("90 12 34 56"))
        assertEquals("+22790123456", PhoneUtils.toCompact("00227 90-12-34-56"))
        assertEquals("+22790123456", PhoneUtils.toCompact("227 90123456"))
        // A local number that itself begins with 227 is still a local number.
        assertEquals("+22722712345", PhoneUtils.toCompact("22712345"))
        assertEquals("+227 90 12 34 56", PhoneUtils.toDisplay("90123456"))
    }

    @Test fun refusesNumbersOfAnotherLengthOrCountry() {
        assertNull(PhoneUtils.toCompact("9012345"))
        assertNull(PhoneUtils.toCompact("+33612345678"))
        assertNull(PhoneUtils.toCompact("+227901234+6"))
    }
}
