/*
 * Checks that GS1 element strings parse into their application identifiers. Plain product codes
 * and strings with an impossible date give an empty result.
 */
package com.eldatia.mintsoftwms.gs1utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElementStringsTest {

    @Test
    public void elementStringGivesGtinExpiryAsIsoDateBatchAndSerial() {
        // "]C1" is the GS1-128 symbology identifier. 01 carries the 14-digit GTIN and 17 the
        // YYMMDD expiry 251201, read as 2025-12-01. The variable-length batch after 10 ends at the
        // GS character before 21.
        ElementStrings.ParseResult result = ElementStrings.parse("]C1010501234567890017251201" + "10LOT42\u001d21SN7");
        assertEquals("05012345678900", result.getString(ApplicationIdentifier.GTIN));
        assertEquals("2025-12-01", result.getString(ApplicationIdentifier.EXPIRATION_DATE));
        assertEquals("LOT42", result.getString(ApplicationIdentifier.BATCH_OR_LOT_NUMBER));
        assertEquals("SN7", result.getString(ApplicationIdentifier.SERIAL_NUMBER));
        // The string holds no AI 00, so the SSCC lookup gives null.
        assertNull(result.getString(ApplicationIdentifier.SSCC));
    }

    @Test
    public void plainBarcodesGiveAnEmptyResult() {
        assertTrue(ElementStrings.parse("5012345678900").isEmpty());
        // A plain code opening like a batch or serial AI is not taken as one.
        assertTrue(ElementStrings.parse("1012345678901").isEmpty());
        assertTrue(ElementStrings.parse("21001").isEmpty());
        // An impossible expiry date.
        assertTrue(ElementStrings.parse("0105012345678900171399991").isEmpty());
    }
}
