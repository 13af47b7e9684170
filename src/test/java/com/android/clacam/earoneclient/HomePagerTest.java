/*
 * Robolectric tests of the home tab's pager, checked against the JSON that the standIn server
 * returns for the same ApiUrls the app calls. Pages 0 to 3 hold the week chart, the showcase, the
 * radiodate list and the news. Each test calls start, then list(page) switches the pager and
 * returns that page's RecyclerView once it has rows. column and headerRow then compare those rows
 * with the expected data. The last tests count the requests standIn served, to show which late
 * answers are dropped, which lists come from cache and which are asked for again.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.clacam.earoneclient.adapter.ChartAdapter;
import com.android.clacam.earoneclient.fragments.NewsDetailsFragment;
import com.android.clacam.earoneclient.fragments.SanremoFragment;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.xdevel.earoneclient.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class HomePagerTest extends AppTest {

    /**
     * Fetches the same URL the app uses and returns its items array, so expected values come from
     * the server's answer rather than being written into the test.
     */
    private static JSONArray items(String url) throws Exception {
        return get(url).getJSONArray("items");
    }

    /** The list on a page of the home pager, once it has rows. */
    private RecyclerView list(int page) {
        // The first idle lets the pager exist; the second lets setCurrentItem create this page's
        // fragment.
        idle();
        ViewPager pager = view(R.id.pager);
        pager.setCurrentItem(page);
        idle();
        // The home fragment sits in anchor_point, and its pages are its child fragments.
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.anchor_point);
        // The support fragment pager adapter tags each page "android:switcher:<pager
        // id>:<position>", which is how this page's fragment is found without holding the adapter.
        View shown = home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
        RecyclerView list = shown.findViewById(R.id.rv_weekchartslist);
        // Rows arrive only after a network answer, so the list is returned once at least one child
        // is laid out; callers then read getChildAt(0) safely.
        await("rows on page " + page, () -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Returns the index of the first song whose showcasedate differs from the one before it, that
     * is, the first row that starts a new day. For dates A, A, B it returns 2. It returns -1 when
     * all songs share one date or there is at most one song.
     */
    private static int headerRow(JSONArray songs) throws Exception {
        for (int i = 1; i < songs.length(); i++) {
            if (!songs.getJSONObject(i).getString("showcasedate").equals(songs.getJSONObject(i - 1).getString("showcasedate"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the text of view id from laid-out children only, not from every adapter item, so index
     * 0 is the top visible row.
     */
    private static List<String> column(RecyclerView list, int id) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            values.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return values;
    }

    @Test
    public void homeShowsChartBannersArtistsAndFirstPlays() throws Exception {
        start();
        RecyclerView chart = list(0);
        assertEquals("Radio chart", ((TextView) view(R.id.weekcharts_title_textview)).getText().toString());
        String[] week = activity.getChartWeekDates();
        // The date line is built from the three parts of getChartWeekDates: the week number, then
        // the start and end of that week.
        assertEquals("Week " + week[0] + ": from " + week[1] + " to " + week[2],
                ((TextView) view(R.id.weekcharts_date_textview)).getText().toString());
        // The home chart shows five rows, and the expected ranking is fetched with the same limit
        // of 5.
        assertEquals(5, chart.getAdapter().getItemCount());
        JSONArray ranked = items(ApiUrls.getWeekChartsUrl(null, 5));
        assertEquals(ranked.getJSONObject(0).getString("title"), column(chart, R.id.song_title).get(0));
        // a chart row has its position and trend image, and no cart
        assertEquals("1", column(chart, R.id.song_curpos).get(0));
        assertEquals(View.VISIBLE, chart.getChildAt(0).findViewById(R.id.trendImage).getVisibility());
        assertEquals(View.GONE, chart.getChildAt(0).findViewById(R.id.shopping_cart_button).getVisibility());
        // its cover comes from the stand-in, not held up by the https images before it
        String cover = ranked.getJSONObject(0).getString("coverbig").substring(standIn.baseUrl().length());
        await("the first row's cover", () -> standIn.served(cover) > 0);

        JSONArray featured = items(ApiUrls.featuredArtistsUrl());
        JSONArray firstPlays = items(ApiUrls.firstPlaysUrl());
        // Only the third first-play text is awaited; the loop below then expects the featured
        // fields to be filled as well.
        await("artists", () -> ((TextView) view(R.id.first_play_textview3)).getText().length() > 0);
        int[] featuredViews = {R.id.featured_artist_textview1, R.id.featured_artist_textview2, R.id.featured_artist_textview3};
        int[] firstPlayViews = {R.id.first_play_textview1, R.id.first_play_textview2, R.id.first_play_textview3};
        for (int i = 0; i < 3; i++) {
            assertEquals(featured.getJSONObject(i).getString("artist"), ((TextView) view(featuredViews[i])).getText().toString());
            assertEquals(firstPlays.getJSONObject(i).getString("artist"), ((TextView) view(firstPlayViews[i])).getText().toString());
        }

        // The home banner opens its link outside the app through an ACTION_VIEW intent.
        view(R.id.home_banner).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.radiocharts.example/promo", opened.getDataString());

        View sanremoBanner = view(R.id.sanremo_banner);
        assertEquals(View.VISIBLE, sanremoBanner.getVisibility());
        // The Sanremo banner instead replaces the home fragment in anchor_point.
        sanremoBanner.performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.anchor_point) instanceof SanremoFragment);
    }

    @Test
    public void showcaseShowsTheWeekAndTheNewSongsWithTheirStoreLinks() throws Exception {
        start();
        RecyclerView showcase = list(1);
        String week = ((TextView) view(R.id.showcase_date_textview)).getText().toString();
        // Only the prefix is checked: the week number followed by a dash; the rest of the heading
        // is not asserted.
        assertTrue(week, week.startsWith("Week " + activity.getChartWeekDates()[0] + " - "));
        JSONArray songs = items(ApiUrls.getShowcaseUrl());
        // Unlike the chart, the showcase shows every song the server lists.
        assertEquals(songs.length(), showcase.getAdapter().getItemCount());
        assertEquals(songs.getJSONObject(0).getString("title"), column(showcase, R.id.song_title).get(0));

        // no trend image: the cart opens the song's link
        View row = showcase.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.trendImage).getVisibility());
        row.findViewById(R.id.shopping_cart_button).performClick();
        // The cart's link is the song's diffpos field, started as the next activity's data.
        assertEquals(songs.getJSONObject(0).getString("diffpos"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void radiodateGroupsRowsByDayAndTheDateBarFollowsTheList() throws Exception {
        start();
        RecyclerView radiodate = list(2);
        JSONArray songs = items(ApiUrls.getRadiodateUrl());
        assertEquals(songs.length(), radiodate.getAdapter().getItemCount());
        List<String> headers = new ArrayList<>();
        // Only laid-out children are checked; since the list starts at the top, child i matches
        // songs[i].
        for (int i = 0; i < radiodate.getChildCount(); i++) {
            TextView header = radiodate.getChildAt(i).findViewById(R.id.radiodate_textview);
            // the first row's day is in the date bar above the list
            boolean newDay = i > 0 && !songs.getJSONObject(i).getString("showcasedate")
                    .equals(songs.getJSONObject(i - 1).getString("showcasedate"));
            // A row shows its day header exactly when its date differs from the row above, so row
            // 0 never shows one.
            assertEquals("row " + i, newDay, header.getVisibility() == View.VISIBLE);
            if (newDay) {
                headers.add(header.getText().toString());
            }
        }
        assertTrue(headers.size() > 0);
        // The first shown header must equal the first date change in the data, formatted the way
        // the app formats it with ChartAdapter.formatRadioDate.
        assertEquals(ChartAdapter.formatRadioDate(songs.getJSONObject(headerRow(songs)).getString("showcasedate")), headers.get(0));

        // The date bar sits in the page beside the list's parent, hence the two steps up before
        // the lookup.
        View page = (View) radiodate.getParent().getParent();
        TextView dateBar = page.findViewById(R.id.weekcharts_radiodate_textview);
        assertEquals(View.VISIBLE, dateBar.getVisibility());
        assertEquals(ChartAdapter.formatRadioDate(songs.getJSONObject(0).getString("showcasedate")), dateBar.getText().toString());
        int last = songs.length() - 1;
        // scrollToPosition followed by a large scrollBy reaches the very end, so after idle the
        // bar must show the last song's day.
        radiodate.scrollToPosition(last);
        radiodate.scrollBy(0, 10000);
        idle();
        assertEquals(ChartAdapter.formatRadioDate(songs.getJSONObject(last).getString("showcasedate")), dateBar.getText().toString());
    }

    @Test
    public void newsOpenDetailsWhoseShareMenuSendsTheLink() throws Exception {
        start();
        RecyclerView news = list(3);
        JSONArray items = items(ApiUrls.getNewsUrl());
        View first = news.getChildAt(0);
        assertEquals(items.getJSONObject(0).getString("title"), ((TextView) first.findViewById(R.id.news_title)).getText().toString());
        String date = ((TextView) first.findViewById(R.id.news_date)).getText().toString();
        // The date reads as a weekday, a two-digit day, a month name and a four-digit year.
        assertTrue(date, date.matches("[A-Z][a-z]+day \\d\\d [A-Z][a-z]+ \\d{4}"));
        String content = ((TextView) first.findViewById(R.id.news_content)).getText().toString().trim();
        // The content is trimmed before comparing, and the details view must show the same trimmed
        // text.
        assertEquals("Twelve new songs reached the radio this week.", content);

        first.performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.anchor_point) instanceof NewsDetailsFragment);
        assertEquals(items.getJSONObject(0).getString("title"), ((TextView) view(R.id.news_details_title)).getText().toString());
        assertEquals(content, ((TextView) view(R.id.news_details_content)).getText().toString().trim());

        Toolbar toolbar = view(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.share_menu).isVisible());
        // Sharing goes through a chooser whose EXTRA_INTENT carries the article link as
        // EXTRA_TEXT.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share_menu, 0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(items.getJSONObject(0).getString("link"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theHomePagerShowsNoToolbarSearchWhereAWeekChartShowsIt() {
        // The start_tab_id_key extra makes the activity open on the weekcharts tab instead of
        // home.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.start_tab_id_key), R.id.navigation_weekcharts));
        MenuItem search = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertFalse(search.isVisible());
        // The same MenuItem is checked throughout: it becomes visible once a week chart opens, and
        // is hidden again on home after page 2 has rows.
        view(R.id.music_charts_button1).performClick();
        idle();
        assertTrue(search.isVisible());
        openTab(R.id.navigation_home);
        list(2);
        assertFalse(search.isVisible());
    }

    @Test
    public void answersThatComeAfterLeavingHomeAreDropped() throws Exception {
        // the server is down at the start, then back
        int port = URI.create(standIn.baseUrl()).getPort();
        // Stopping the server makes the requests sent at start fail. Restarting on the kept port
        // means later requests reach the base URL the app already uses.
        standIn.stop();
        start();
        standIn = StandInServer.start(port);
        openTab(R.id.navigation_weekcharts);
        // home again, left before the answers: the layout that makes its pages, which ask for
        // banners, artists and first plays, is done at once
        openTabAtOnce(R.id.navigation_home);
        // Measuring the whole window lays out the home pages while home is still shown, so their
        // requests are sent before the tab is left.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        openTabAtOnce(R.id.navigation_weekcharts);
        idle();
        // standIn still serves these requests, although their answers come while the week chart
        // tab is shown.
        assertEquals(2, standIn.served("banner"));
        assertEquals(1, standIn.served("artists/firstplays"));
    }

    @Test
    public void listsAreReusedWithinTheCacheTimeButTheWeekChartAndPullToRefreshAskAgain() {
        start();
        list(1);
        // The first visit loads the showcase and the week chart once each.
        assertEquals(1, standIn.served("charts/showcase"));
        assertEquals(1, standIn.served("charts/week"));

        // the home pager is built again when its tab is chosen again
        openTab(R.id.navigation_realtime);
        openTab(R.id.navigation_home);
        RecyclerView showcase = list(1);
        // Within the cache time the showcase is answered from the request cache, so its count
        // stays 1. The week chart is asked for again and reaches 2.
        assertEquals(1, standIn.served("charts/showcase"));
        assertEquals(2, standIn.served("charts/week"));

        // The SwipeRefreshLayout is the list's direct parent; a pull skips the cache and sends a
        // second showcase request.
        pullToRefresh((SwipeRefreshLayout) showcase.getParent());
        await("a new showcase request", () -> standIn.served("charts/showcase") == 2);
        assertNotEquals(0, showcase.getAdapter().getItemCount());
    }
}
