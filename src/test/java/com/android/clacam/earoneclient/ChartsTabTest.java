/*
 * Checks the charts tab of MainActivity against what the StandInServer serves. It covers the genre
 * detail screens logged out and logged in, the Sanremo screen with its two tabs, and the title
 * chosen for each genre. Expected values come from the server itself through AppTest.get, so the
 * tests follow its data rather than fixed rows. Each test starts the app, opens the tab, and
 * drives the main looper with idle and await between steps.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.clacam.earoneclient.fragments.MusicChartsDetailsFragment;
import com.android.clacam.earoneclient.fragments.MusicChartsDetailsFragment2;
import com.android.clacam.earoneclient.fragments.SanremoFragment;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.clacam.earoneclient.utils.StringHelper;
import com.xdevel.earoneclient.R;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChartsTabTest extends AppTest {

    private void openChartsTab() {
        // Both steps idle, so the charts tab has settled when this returns.
        start();
        openTab(R.id.navigation_weekcharts);
    }

    private RecyclerView chartIn(int anchor) {
        View shown = view(anchor);
        // The list is looked up again on each check and after the wait, so a list created after
        // the first look is still found.
        await("chart rows", () -> {
            RecyclerView list = shown.findViewById(R.id.rv_weekchartslist);
            return list != null && list.getChildCount() > 0;
        });
        return shown.findViewById(R.id.rv_weekchartslist);
    }

    @Test
    public void aGenreChartLoggedOutShowsTwentyRowsAndTheAccessMessage() throws Exception {
        openChartsTab();
        // The third button opens the dance chart, as the title checked below shows.
        view(R.id.music_charts_button3).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.anchor_point) instanceof MusicChartsDetailsFragment);
        assertEquals("Dance chart", text(R.id.music_charts_details_title_textview));
        // Elements 0 to 2 fill the week number and the from and to dates of the header text.
        String[] week = activity.getChartWeekDates();
        assertEquals("Week " + week[0] + ": from " + week[1] + " to " + week[2], text(R.id.music_charts_details_date_textview));

        RecyclerView chart = chartIn(R.id.music_charts_details_anchor_point);
        // A request without a session for 20 dance rows gives the expected row count and first
        // title.
        JSONArray dance = get(ApiUrls.getWeekChartsUrl("dance", 20)).getJSONArray("items");
        assertEquals(dance.length(), chart.getAdapter().getItemCount());
        assertEquals(dance.getJSONObject(0).getString("title"),
                ((TextView) chart.getChildAt(0).findViewById(R.id.song_title)).getText().toString());
        // The access message stays visible while the user is logged out.
        assertEquals(View.VISIBLE, view(R.id.music_charts_details_access_msg_textview).getVisibility());

        // leaving with the search open closes it and the keyboard
        ((SearchView) ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setIconified(false);
        // Going back with the search view expanded must also hide the keyboard.
        activity.onBackPressed();
        idle();
        assertFalse(org.robolectric.Shadows.shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());
        // The first button opens the radio chart, which is also limited to 20 rows while logged
        // out.
        view(R.id.music_charts_button1).performClick();
        idle();
        assertEquals("Radio chart", text(R.id.music_charts_details_title_textview));
        assertEquals(20, chartIn(R.id.music_charts_details_anchor_point).getAdapter().getItemCount());
    }

    @Test
    public void aGenreChartLoggedInShowsTheWholeChart() throws Exception {
        openChartsTab();
        // Login comes before the chart opens, so the chart's request carries the session cookie.
        login();
        view(R.id.music_charts_button1).performClick();
        idle();
        RecyclerView chart = chartIn(R.id.music_charts_details_anchor_point);
        // Waits for more than 20 rows, the logged-out count, then compares with the server's
        // answer for up to 100 rows with an empty genre.
        await("the whole chart", () -> chart.getAdapter().getItemCount() > 20);
        assertEquals(get(ApiUrls.getWeekChartsUrl(null, 100)).getJSONArray("items").length(), chart.getAdapter().getItemCount());
        assertEquals(View.GONE, view(R.id.music_charts_details_access_msg_textview).getVisibility());
        // After login, the access message is gone and the login button shows the filled user icon.
        assertEquals(R.drawable.ic_male_user_filled,
                org.robolectric.Shadows.shadowOf(((android.widget.ImageView) view(R.id.login_imagebutton)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sanremoShowsItsTwoTabsWithDatesInfoAndTrendRows() throws Exception {
        openChartsTab();
        View sanremoButton = view(R.id.music_charts_sanremo);
        // The Sanremo button is expected to be visible on the charts tab.
        assertEquals(View.VISIBLE, sanremoButton.getVisibility());
        sanremoButton.performClick();
        idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.anchor_point);
        assertTrue(shown instanceof SanremoFragment);

        TabLayout tabs = view(R.id.sanremo_tab_layout);
        assertEquals(2, tabs.getTabCount());
        TextView first = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_view_textview);
        TextView second = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_view_textview);
        assertEquals("Sanremo", first.getText().toString());
        int primary = activity.getResources().getColor(R.color.colorPrimary);
        int white = activity.getResources().getColor(R.color.white);
        // The selected tab's text is white and the other tab's text is the primary colour.
        assertEquals(white, first.getCurrentTextColor());
        assertEquals(primary, second.getCurrentTextColor());

        JSONObject festival = get(ApiUrls.getSanremoUrl()).getJSONObject("result");
        assertSanremoTab(festival);

        // the first tab asks again and is left before the answer
        int asked = standIn.served("charts/sanremo");
        // Counts the first tab's requests before the pull. The tab is switched before the looper
        // runs, so the answer arrives after the first tab is left. Exactly one more request must
        // have been served, and the second tab must still show its own data.
        pullToRefresh(view(R.id.weekcharts_swipe_refresh_layout));
        tabs.getTabAt(1).select();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        assertEquals(asked + 1, standIn.served("charts/sanremo"));
        assertEquals(primary, first.getCurrentTextColor());
        assertEquals(white, second.getCurrentTextColor());
        assertSanremoTab(get(ApiUrls.getSanremoNewUrl()).getJSONObject("result"));

        // the search filters the rows of the tab shown
        RecyclerView rows = chartIn(R.id.music_charts_details_anchor_point);
        // The first row's artist name is expected to match exactly one row.
        String artist = ((TextView) rows.getChildAt(0).findViewById(R.id.realtime_item_artist_name_textview)).getText().toString();
        SearchView search = (SearchView) ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(artist, false);
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void eachGenreHasItsTitle() {
        openChartsTab();
        // A null genre and an unknown one both get the radio chart title.
        String[][] genres = {{MainActivity.italianChartType, "Italian chart"}, {MainActivity.danceChartType, "Dance chart"},
                {MainActivity.generalTvChartType, "TV chart"}, {MainActivity.indieRadioChartType, "Indie radio chart"},
                {MainActivity.indieTvChartType, "Indie TV chart"}, {null, "Radio chart"}, {"jazz", "Radio chart"}};
        for (String[] genre : genres) {
            // Each genre opens from the charts tab and goes back to it, so the screens do not
            // stack.
            activity.onFragmentRequested(MusicChartsDetailsFragment.newInstance(genre[0]), 0);
            idle();
            assertEquals(genre[1], text(R.id.music_charts_details_title_textview));
            activity.onBackPressed();
            idle();
        }
    }

    private void assertSanremoTab(JSONObject festival) throws Exception {
        // Runs for each tab; the tab's content sits in the Sanremo fragment's own container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sanremo_fragment_anchor_point)
                instanceof MusicChartsDetailsFragment2);
        assertEquals("Sanremo chart", text(R.id.music_charts_details_title_textview));
        RecyclerView rows = chartIn(R.id.music_charts_details_anchor_point);
        // The extra info text is waited for, since it may fill in after the rows appear.
        await("the festival's dates", () -> text(R.id.exhibitionDay_textview).length() > 0);
        // The header runs from the festival's start date to today, both passed through
        // StringHelper.encode. LocalDate.toString gives yyyy-MM-dd, the format encode parses.
        assertEquals("From " + StringHelper.encode(festival.getString("startDate")) + " to "
                + StringHelper.encode(LocalDate.now().toString()), text(R.id.music_charts_details_date_textview));
        assertEquals(festival.getString("extraInfo"), text(R.id.exhibitionDay_textview));

        JSONArray tracks = festival.getJSONArray("tracks");
        assertEquals(tracks.length(), rows.getAdapter().getItemCount());
        // Only the rows laid out as children are checked, each against the track at the same
        // index.
        for (int i = 0; i < rows.getChildCount(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            View row = rows.getChildAt(i);
            String position = ((TextView) row.findViewById(R.id.realtime_item_pos_textview)).getText().toString();
            ViewGroup arrows = row.findViewById(R.id.sanremo_trend_layout);
            // A track without scoreNow shows a dash and hides its trend arrows.
            if (!track.has("scoreNow")) {
                assertEquals("-", position);
                assertEquals(View.INVISIBLE, arrows.getVisibility());
                continue;
            }
            // A track on exhibition day 5 gets a star, so position 3 becomes 3*.
            assertEquals(track.getString("position") + (track.getString("exhibitionDay").equals("5") ? "*" : ""), position);
            assertEquals(track.getString("scoreNow"),
                    ((TextView) row.findViewById(R.id.realtime_item_score_textview)).getText().toString());
            int shown = 0;
            for (int a = 0; a < arrows.getChildCount(); a++) {
                shown += arrows.getChildAt(a).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            // The count of visible arrows is the trend plus one, so a trend of 2 shows three
            // arrows.
            assertEquals(track.getInt("trend") + 1, shown);
        }
    }
}
