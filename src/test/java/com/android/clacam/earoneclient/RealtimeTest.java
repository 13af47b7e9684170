/*
 * Drives the realtime chart tab end to end and checks its rows against the JSON that
 * get(ApiUrls.getRealtimeUrl()) returns. It also covers the toolbar search filter, the row tap
 * that opens a song search, and the login and failure messages. Each test begins with start().
 * Most then call login(), and that must come before openRealtime(): without a session the tab
 * shows the login screen instead of the chart. The request parameters the app built are read back
 * through standIn.lastQuery, so the assertions check the query strings sent, not only what is
 * shown.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.clacam.earoneclient.fragments.LoginFragment;
import com.android.clacam.earoneclient.fragments.RealtimeFragment;
import com.android.clacam.earoneclient.fragments.SearchResultFragment;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.xdevel.earoneclient.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RealtimeTest extends AppTest {

    /**
     * Returns the list only once it has child views, so callers can read getChildAt(0) without
     * getting a null row.
     */
    private RecyclerView openRealtime() {
        openTab(R.id.navigation_realtime);
        RecyclerView chart = view(R.id.realtime_anchor_point).findViewById(R.id.rv_weekchartslist);
        await("the realtime chart", () -> chart.getChildCount() > 0);
        return chart;
    }

    @Test
    public void theChartOfTheWeekIsShownAndFiltered() throws Exception {
        start();
        login();
        RecyclerView chart = openRealtime();
        assertEquals("Realtime radio chart", ((TextView) view(R.id.realtime_title_textview)).getText().toString());
        // Only week[1] and week[2] are checked, as the shown start and end dates of the range.
        String[] week = activity.getPreviousWeekDates();
        assertEquals("From " + week[1] + " to " + week[2], ((TextView) view(R.id.realtime_date_textview)).getText().toString());

        // The chart is compared record by record with what the same URL serves, so the expected
        // count and texts follow whatever data is served.
        JSONArray records = get(ApiUrls.getRealtimeUrl()).getJSONArray("records");
        assertEquals(records.length(), chart.getAdapter().getItemCount());
        JSONObject first = records.getJSONObject(0);
        View row = chart.getChildAt(0);
        // The position is the 1-based rank, so the first record shows "1".
        assertEquals("1", text(row, R.id.realtime_item_pos_textview));
        assertEquals(first.getString("Title"), text(row, R.id.realtime_item_title_textview));
        assertEquals(first.getString("Artist"), text(row, R.id.realtime_item_artist_name_textview));
        assertEquals(first.getString("Label"), text(row, R.id.realtime_item_label_name_textview));
        String score = first.getString("Score");
        // The score is cut to one decimal place, not rounded: for "87.56", indexOf('.') is 2 and
        // substring(0, 4) gives "87.5".
        assertEquals(score.substring(0, score.indexOf('.') + 2), text(row, R.id.realtime_item_score_textview));

        SearchView search = (SearchView) ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Passing false to setQuery only sets the filter text without submitting it; idle() lets
        // the filter run before the rows are counted.
        search.setQuery("2", false);
        idle();
        // Only the second record matches "2", so exactly one row is left and it shows that
        // record's title.
        assertEquals(1, chart.getAdapter().getItemCount());
        assertEquals(records.getJSONObject(1).getString("Title"), text(chart.getChildAt(0), R.id.realtime_item_title_textview));
        // The artist is typed in lower case and still matches, so the filter ignores case; more
        // than one row may match, hence the >= 1 check.
        search.setQuery(first.getString("Artist").toLowerCase(), false);
        idle();
        assertTrue(chart.getAdapter().getItemCount() >= 1);
        assertEquals(first.getString("Artist"), text(chart.getChildAt(0), R.id.realtime_item_artist_name_textview));
    }

    @Test
    public void aRowTapSearchesTheSongOverTheWeek() throws Exception {
        start();
        login();
        RecyclerView chart = openRealtime();
        String title = text(chart.getChildAt(0), R.id.realtime_item_title_textview);
        // The tap shows a dialog first; the search results screen replaces the chart afterwards.
        chart.getChildAt(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await("the results", () -> shown() instanceof SearchResultFragment);
        Map<String, String> query = standIn.lastQuery("songs/search");
        assertEquals(title, query.get("title"));
        // The searched range always runs to the last second of its final day.
        assertTrue(query.get("to").endsWith("T23:59:59"));
        RecyclerView results = shown().getView().findViewById(R.id.rv_search_result_list);
        await("result rows", () -> results.getChildCount() > 0);
        assertEquals(title, text(results.getChildAt(0), R.id.search_item_title_textview));

        // a Sanremo row searches from the Festival's start
        activity.onBackPressed();
        openTab(R.id.navigation_weekcharts);
        view(R.id.music_charts_sanremo).performClick();
        idle();
        RecyclerView festival = view(R.id.sanremo_fragment_anchor_point).findViewById(R.id.rv_weekchartslist);
        await("the festival chart", () -> festival.getChildCount() > 0);
        festival.getChildAt(0).performClick();
        await("the results", () -> shown() instanceof SearchResultFragment);
        // For a Sanremo row, from is the festival's startDate as served by the Sanremo URL, at
        // midnight.
        String start = get(ApiUrls.getSanremoUrl()).getJSONObject("result").getString("startDate");
        assertEquals(start + "T00:00:00", standIn.lastQuery("songs/search").get("from"));
    }

    @Test
    public void withoutASessionTheTabAndTheSearchAskForALogin() {
        start();
        openTab(R.id.navigation_realtime);
        await("the login screen", () -> shown() instanceof LoginFragment);
        assertTrue(says("Login required"));

        // the session ends while the chart is shown: a row tap says so
        login();
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof RealtimeFragment);
        RecyclerView chart = view(R.id.realtime_anchor_point).findViewById(R.id.rv_weekchartslist);
        await("the realtime chart", () -> chart.getChildCount() > 0);
        // Logs out with a direct request, so the server has no session while the app still shows
        // the chart.
        request(ApiUrls.getLogoutUrl());
        // The earlier "Login required" message must disappear first, so the next wait can only
        // pass on a new message.
        await("the first message to go", () -> !says("Login required"));
        chart.getChildAt(0).performClick();
        // The message must come with the loading dialog already closed, and the chart must stay on
        // screen.
        await("the message", () -> says("Login required") && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown() instanceof RealtimeFragment);

        // and a request that fails says that
        standIn.stop();
        // With standIn stopped, the request made by the tap fails instead of being answered.
        chart.getChildAt(0).performClick();
        await("the error", () -> says("The request failed, try again"));
    }
}
