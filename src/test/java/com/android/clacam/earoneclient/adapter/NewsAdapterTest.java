/*
 * Checks NewsAdapter's wording of ISO dates under the US locale, which is restored in finally, and
 * its reduction of HTML markup to plain text.
 */
package com.android.clacam.earoneclient.adapter;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsAdapterTest {

    private final NewsAdapter adapter = new NewsAdapter(new ArrayList<>(), null);

    @Test
    public void datesAreWrittenInWordsAndOthersPassCapitalised() {
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals("Wednesday 16 December 2026", adapter.formatDate("2026-12-16"));
            // Text that is not a date comes back unchanged apart from its capitalised first
            // letter.
            assertEquals("Yesterday", adapter.formatDate("yesterday"));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void htmlIsReducedToItsText() {
        // trim lets the comparison ignore any whitespace the conversion leaves around the
        // paragraph.
        assertEquals("Twelve new songs & more", adapter.htmlToText("<p>Twelve <b>new</b> songs &amp; more</p>").trim());
    }
}
