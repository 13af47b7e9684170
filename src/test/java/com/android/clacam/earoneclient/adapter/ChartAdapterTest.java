/*
 * Tests ChartAdapter without an activity. It filters an in-memory list of Song objects built from
 * JSON, binds one holder to two different rows in turn, and runs the static radio date formatter
 * under a changed default locale.
 */
package com.android.clacam.earoneclient.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.android.clacam.earoneclient.fragments.ChartFragment;
import com.android.clacam.earoneclient.model.Song;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartAdapterTest {

    /**
     * The trendimagelabel key carries the chart position that the filter and the row binding read.
     */
    private static Song song(String artist, String title, String label, String position) throws Exception {
        return Song.Builder.fromJson(new JSONObject().put("artist", artist).put("title", title).put("label", label)
                .put("trendimagelabel", position)).build();
    }

    @Test
    public void filterMatchesTextsInPartAndThePositionWhole() throws Exception {
        ArrayList<Song> rows = new ArrayList<>();
        rows.add(song("Nina Sole", "Vento", "Faro", "1"));
        rows.add(song("Leo Ferri", "Cuore", "Onda", "12"));
        rows.add(song("Vera Luna", "Mare", "Sole Records", "2"));
        // The same rows list is read after each filter, so the checks on rows.get(0) show that
        // filtering rewrites that list.
        ChartAdapter adapter = new ChartAdapter(rows, ChartFragment.ChartType.WEEKCHARTS, null);

        // "SOLE" matches Nina Sole's artist and the label "Sole Records", ignoring case, so 2 rows
        // are left.
        adapter.filter("SOLE");
        assertEquals(2, adapter.getItemCount());
        adapter.filter("uor");
        assertEquals("Cuore", rows.get(0).title);
        // "1" matches position "1" but not "12", so the position must match whole while texts
        // match in part.
        adapter.filter("1");
        assertEquals(1, adapter.getItemCount());
        assertEquals("Vento", rows.get(0).title);
        // An empty filter brings back all three rows.
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void aRecycledRowShowsThePositionAndTrendImageOfItsNewSong() throws Exception {
        ArrayList<Song> rows = new ArrayList<>();
        rows.add(Song.Builder.fromJson(new JSONObject().put("artist", "Nina Sole").put("title", "Vento")
                .put("cover", "http://127.0.0.1:9/c.png")).build());
        rows.add(Song.Builder.fromJson(new JSONObject().put("artist", "Leo Ferri").put("title", "Cuore")
                .put("cover", "http://127.0.0.1:9/c.png").put("trendimagelabel", "2").put("trendimage", "http://127.0.0.1:9/up.png")).build());
        ChartAdapter adapter = new ChartAdapter(rows, ChartFragment.ChartType.WEEKCHARTS, null);
        // One holder is bound to a row without a position and then to one with a position, so a
        // reused row must reset the fields it shows.
        ChartAdapter.ChartHolder holder = adapter.onCreateViewHolder(Host.parent(), 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.song_curpos).getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.song_curpos).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.trendImage).getVisibility());
    }

    @Test
    public void radioDatesAreReadInEnglishAndWrittenInTheDeviceLanguage() {
        Locale device = Locale.getDefault();
        // The default locale is restored in the finally block, so later tests run in the locale
        // they started with.
        try {
            Locale.setDefault(Locale.ITALY);
            // The input is parsed as English and written in Italian, with the first letter
            // capitalised.
            assertEquals("Venerdì 18 dicembre 2026", ChartAdapter.formatRadioDate("Friday 18 December 2026"));
            // what does not parse is only capitalised
            assertEquals("Prossimamente", ChartAdapter.formatRadioDate("prossimamente"));
        } finally {
            Locale.setDefault(device);
        }
    }
}
