package com.android.clacam.earoneclient.adapter;

import static org.junit.Assert.assertEquals;

import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.model.RealTimeRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The filters and date formats of the search result, who plays and broadcaster lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    private Locale device;

    @Before
    public void english() {
        device = Locale.getDefault();
        Locale.setDefault(Locale.UK);
    }

    @After
    public void restore() {
        Locale.setDefault(device);
    }

    private static RealTimeRecord play(String artist, String title, String label, String broadcaster, String time) throws Exception {
        return RealTimeRecord.Builder.fromJson(new JSONObject().put("Artist", artist).put("Title", title).put("Label", label)
                .put("BroadcasterName", broadcaster).put("DataPlay", time).put("Score", "4.2")).build();
    }

    private static BroadcasterRecord broadcaster(String id, String name) {
        return BroadcasterRecord.Builder.of(id).withBroadcasterName(name).build();
    }

    @Test
    public void searchResultsFilterOnBroadcasterArtistTitleAndLabelAndShowDayAndTime() throws Exception {
        ArrayList<RealTimeRecord> rows = new ArrayList<>(Arrays.asList(
                play("Nina Sole", "Vento", "Faro", "Radio Uno", "2026/12/15 14:05:09"),
                play("Leo Ferri", "Cuore", "Onda", "Onda Nord", "2026/12/14 08:00:00"),
                play("Vera Luna", "Mare", "Indigo", "Radio Laguna", "2026/12/14 07:00:00")));
        SearchResultAdapter adapter = new SearchResultAdapter(rows, null, "from", "to");
        adapter.filter("ONDA");
        assertEquals(1, adapter.getItemCount());
        adapter.filter("laguna");
        assertEquals("Mare", rows.get(0).title);
        adapter.filter("indi");
        assertEquals(1, adapter.getItemCount());
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());

        SearchResultAdapter.SearchResultHolder holder = adapter.onCreateViewHolder(Host.parent(), 0);
        assertEquals("15 December 2026", holder.formatDay("2026/12/15 14:05:09"));
        assertEquals("14:05:09", holder.formatTime("2026/12/15 14:05:09"));
        assertEquals("", holder.formatDay("2026-12-15 14:05:09"));
    }

    @Test
    public void whoPlaysFiltersOnTheBroadcasterAndTheDetailsShowDateAndTime() throws Exception {
        ArrayList<BroadcasterRecord> rows = new ArrayList<>(Arrays.asList(broadcaster("1", "Radio Uno"), broadcaster("3", "Onda Nord")));
        WhoPlaysAdapter adapter = new WhoPlaysAdapter(rows, null, new ArrayList<>(), "v", "from", "to");
        adapter.filter("uno");
        assertEquals(1, adapter.getItemCount());
        assertEquals("Radio Uno", rows.get(0).broadcasterName);
        adapter.filter("1");
        assertEquals(0, adapter.getItemCount());

        WhoPlaysDetailsAdapter details = new WhoPlaysDetailsAdapter(new ArrayList<>(), null);
        WhoPlaysDetailsAdapter.WhoPlaysDetailsHolder holder = details.onCreateViewHolder(Host.parent(), 0);
        assertEquals("15-12-2026 | 14:05:09", holder.formatDateTime("2026/12/15 14:05:09"));
        assertEquals("", holder.formatDateTime("yesterday"));
    }

    @Test
    public void broadcastersFilterOnTheirName() {
        ArrayList<BroadcasterRecord> rows = new ArrayList<>(Arrays.asList(broadcaster("1", "Radio Uno"),
                broadcaster("3", "Onda Nord"), broadcaster("4", "Radio Laguna")));
        BroadcasterAdapter adapter = new BroadcasterAdapter(rows, null);
        adapter.filter("RADIO");
        assertEquals(2, adapter.getItemCount());
        adapter.filter("nord");
        assertEquals("3", rows.get(0).broadcasterId);
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());
    }
}
