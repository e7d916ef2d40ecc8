/*
 * Checks that compare splits versions at dots and compares each part as a number, so 1.10 is newer
 * than 1.9. A missing part counts as zero, and text after a part's number is ignored, so "38-beta"
 * counts as 38.
 */
package com.qualarex.connect.protocol

import com.qualarex.connect.protocol.VersionCompat.compare
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionCompatTest {
    @Test
    fun comparesPartsAsNumbers() {
        assertTrue(compare("0.9.38", "0.9.36") > 0)
        assertTrue(compare("0.9.36", "0.9.38") < 0)
        assertTrue(compare("1.10", "1.9") > 0)
    }

    @Test
    fun missingPartCountsAsZero() {
        assertEquals(0, compare("1.0", "1.0.0"))
        assertTrue(compare("1.0.1", "1.0") > 0)
    }

    @Test
    fun suffixComparesByItsNumber() {
        assertTrue(compare("0.9.38-beta", "0.9.36") > 0)
        assertEquals(0, compare("0.9.38-beta", "0.9.38"))
    }
}
