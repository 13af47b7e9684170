/*
 * Each test builds records through the model Builders, passes a list to an adapter and then drives
 * its filter, item count and the formatting helpers of its view holders. The default locale is set
 * to the UK before each test and restored after it. The assertions on rows.get(0) rely on filter
 * writing its matches into the very list handed to the constructor. They also rely on filter("")
 * bringing back every original row, so each filter call works from the full set and not from the
 * last result.
 */
package com.android.clacam.earoneclient.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.model.RealTimeRecord;
import com.xdevel.earoneclient.R;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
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
    /**
     * The default locale is JVM-wide, so the one found before each test is kept here for restore
     * to put back.
     */
    private Locale device;

    @Before
    public void english() {
        device = Locale.getDefault();
        // The expected texts use English month names such as "15 December 2026", which hold only
        // while the default locale is English.
        Locale.setDefault(Locale.UK);
    }

    @After
    public void restore() {
        Locale.setDefault(device);
    }

    /**
     * Score is passed as the string "4.2", and DataPlay uses the yyyy/MM/dd HH:mm:ss form that the
     * holder's date formatters parse.
     */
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
        // "ONDA" hits the second row twice, once on its label and once on its broadcaster name,
        // and no other row, so the count of 1 shows that the match ignores case and a row is
        // counted once.
        adapter.filter("ONDA");
        assertEquals(1, adapter.getItemCount());
        // Only the third row's broadcaster name contains "laguna", so that row must now sit first
        // in the list the test passed in.
        adapter.filter("laguna");
        assertEquals("Mare", rows.get(0).title);
        // "indi" matches a part of the third row's label, so the match works on substrings.
        adapter.filter("indi");
        assertEquals(1, adapter.getItemCount());
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());

        SearchResultAdapter.SearchResultHolder holder = adapter.onCreateViewHolder(Host.parent(), 0);
        // A well-formed play time yields the day in words and the time of day. The dash-separated
        // form, which does not match the expected pattern, gives an empty string rather than an
        // exception.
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
        // "1" is the first broadcaster's id, yet no row remains, so this filter looks at names and
        // not at ids.
        adapter.filter("1");
        assertEquals(0, adapter.getItemCount());

        // The adapter is given an empty list because only its holder's formatDateTime is
        // exercised.
        WhoPlaysDetailsAdapter details = new WhoPlaysDetailsAdapter(new ArrayList<>(), null);
        WhoPlaysDetailsAdapter.WhoPlaysDetailsHolder holder = details.onCreateViewHolder(Host.parent(), 0);
        // The time is rewritten as dd-MM-yyyy, a bar, then HH:mm:ss, and text that does not parse
        // gives an empty string.
        assertEquals("15-12-2026 | 14:05:09", holder.formatDateTime("2026/12/15 14:05:09"));
        assertEquals("", holder.formatDateTime("yesterday"));
    }

    @Test
    public void broadcastersFilterOnTheirName() {
        ArrayList<BroadcasterRecord> rows = new ArrayList<>(Arrays.asList(broadcaster("1", "Radio Uno"),
                broadcaster("3", "Onda Nord"), broadcaster("4", "Radio Laguna")));
        BroadcasterAdapter adapter = new BroadcasterAdapter(rows, null);
        // "RADIO" matches the first and third names, so 2 remain.
        adapter.filter("RADIO");
        assertEquals(2, adapter.getItemCount());
        adapter.filter("nord");
        assertEquals("3", rows.get(0).broadcasterId);
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());
    }

    private static RealTimeRecord ranked(String position, String artist, String title, String score) throws Exception {
        return RealTimeRecord.Builder.fromJson(new JSONObject().put("Pos", position).put("Artist", artist).put("Title", title)
                .put("Label", "Faro").put("Score", score).put("CoverUrl", "http://127.0.0.1:9/c.png")).build();
    }

    @Test
    public void theRealtimeChartMatchesPositionsWholeAndShowsOneDecimal() throws Exception {
        ArrayList<RealTimeRecord> rows = new ArrayList<>(Arrays.asList(ranked("1", "Nina Sole", "Vento", "217.010"),
                ranked("10", "Leo Ferri", "Cuore", "12."), ranked("11", "Vera Luna", "Mare", "75")));
        RealtimeAdapter adapter = new RealtimeAdapter(rows, null);
        // "1" keeps only the row at position 1, not those at 10 and 11, so positions must match
        // whole. No other field of these rows contains "1".
        adapter.filter("1");
        assertEquals(1, adapter.getItemCount());
        assertEquals("Vento", rows.get(0).title);
        adapter.filter("LUNA");
        assertEquals("Mare", rows.get(0).title);
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());

        RealtimeAdapter.RealtimeViewHolder holder = adapter.onCreateViewHolder(Host.parent(), 0);
        // The expected score texts trace as follows: "217.010" is cut to one decimal, "12." loses
        // its trailing dot, and "75" stays a whole number.
        String[] scores = {"217.0", "12", "75"};
        for (int i = 0; i < 3; i++) {
            // One holder is bound to each position in turn, so each bind must overwrite the score
            // text left by the previous one.
            adapter.onBindViewHolder(holder, i);
            assertEquals(scores[i], ((TextView) holder.itemView.findViewById(R.id.realtime_item_score_textview)).getText().toString());
        }
    }

    @Test
    public void aRealtimeRowSearchesFromTheFridayBeforeTheLastUntilTonight() {
        String[] range = RealtimeAdapter.getWeekRange();
        LocalDate from = LocalDate.parse(range[0].substring(0, 10));
        // The start must be a Friday between 2 and 8 days back. On a Sunday only the Friday two
        // days back fits, and on a Saturday only the one eight days back does.
        assertEquals(DayOfWeek.FRIDAY, from.getDayOfWeek());
        long days = ChronoUnit.DAYS.between(from, LocalDate.now());
        assertTrue(days >= 2 && days <= 8);
        assertTrue(range[0].endsWith("T00:00:00"));
        // The end is today's date joined by "T" to 23:59:59, the same pattern the start uses with
        // 00:00:00.
        assertEquals(LocalDate.now() + "T23:59:59", range[1]);
    }
}
