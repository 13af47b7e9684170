/*
 * Converts date text from the API's format to the one shown to users.
 */
package com.android.clacam.earoneclient.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class StringHelper {

    /**
     * Turns a "yyyy-MM-dd" date into the "dd/MM/yyyy" text shown in the Sanremo header. Text that
     * does not parse is returned as given.
     */
    public static String encode(String date) {
        // New formatters are built on each call, since a SimpleDateFormat keeps parse state
        // between calls.
        try {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).parse(date));
        } catch (ParseException | NullPointerException e) {
            // Null comes back as null here, because parse throws NullPointerException for it.
            return date;
        }
    }
}
