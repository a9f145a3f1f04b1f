/*
 * Pins down LongUtils.isValidLong. Non-zero whole numbers given as a Long or a String are valid,
 * while null and "0" are not. A decimal string throws NumberFormatException rather than returning
 * false.
 */
package kd.scmc.pm.common.om.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LongUtilsTest {

    @Test
    void aValidLongIsANonZeroWholeNumber() {
        assertTrue(LongUtils.isValidLong(5L));
        assertTrue(LongUtils.isValidLong("-3"));
        assertFalse(LongUtils.isValidLong(null));
        assertFalse(LongUtils.isValidLong("0"));
        assertThrows(NumberFormatException.class, () -> LongUtils.isValidLong("1.5"));
    }
}
