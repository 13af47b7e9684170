/*
 * Checks that StringHelper.encode rewrites yyyy-MM-dd as dd/MM/yyyy, so 2020-02-04 becomes
 * 04/02/2020, while other text and null come back unchanged.
 */
package com.android.clacam.earoneclient.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHelperTest {

    @Test
    public void aServerDateBecomesTheHeaderDateAndAnythingElsePassesAsGiven() {
        assertEquals("04/02/2020", StringHelper.encode("2020-02-04"));
        assertEquals("soon", StringHelper.encode("soon"));
        assertEquals(null, StringHelper.encode(null));
    }
}
