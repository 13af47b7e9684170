/*
 * Exercises the song search form and the screens it leads to: results, who plays a song, the plays
 * on one broadcaster, and the broadcaster picker. The form is filled with type(), and the picker
 * dialogs are answered with choose(). search() then taps the button and returns the parameters of
 * the songs/search request standIn received, so each test checks both what is shown and what was
 * asked. A search that finds rows leaves the form, so backToTheForm() must run between searches.
 * Counts read from standIn.served before and after an action show whether a refresh or reload
 * really sent a request.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.android.clacam.earoneclient.fragments.BroadcasterListFragment;
import com.android.clacam.earoneclient.fragments.LoginFragment;
import com.android.clacam.earoneclient.fragments.SearchResultFragment;
import com.android.clacam.earoneclient.fragments.SearchSongFragment;
import com.android.clacam.earoneclient.fragments.WhoPlaysDetailsFragment;
import com.android.clacam.earoneclient.fragments.WhoPlaysFragment;
import com.xdevel.earoneclient.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTest {
    /**
     * The pattern of the form's from and to fields, used to compare them with the ISO dates that
     * were sent.
     */
    private static final DateTimeFormatter FORM_DATE = DateTimeFormatter.ofPattern("dd/MM/yy");

    /**
     * The login must come before the tab opens; with loggedIn false the tab shows the login screen
     * instead of the form.
     */
    private void openSearch(boolean loggedIn) {
        start();
        if (loggedIn) {
            login();
        }
        openTab(R.id.navigation_searchsong);
    }

    /**
     * Sets the text directly, with no key events or editor action, so listeners that wait for Done
     * are not triggered.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Picks an item of the dialog the last tap opened. */
    private static void choose(int item) {
        // The latest dialog must be a list AlertDialog, so this works only right after a tap that
        // opened such a picker.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Clicking with a null view still runs the list's item click listener as a user tap would;
        // idle() then lets the work it starts finish.
        list.performItemClick(null, item, list.getItemIdAtPosition(item));
        idle();
    }

    private Map<String, String> search() {
        // The count taken before the tap lets the wait tell a new search from an earlier one when
        // a test searches several times.
        int searches = standIn.served("songs/search");
        view(R.id.search_fab).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // A loading dialog with the wait message must be showing right after the tap, before any
        // answer arrives.
        assertTrue(loading.isShowing());
        assertNotNull(loading.findViewById(R.id.wait_dialog_msg_textview));
        // The search counts as done only when standIn has served one more request and the loading
        // dialog has closed.
        await("the search", () -> standIn.served("songs/search") > searches && !loading.isShowing());
        idle();
        return standIn.lastQuery("songs/search");
    }

    /** Back from the results, when the search found any. */
    private void backToTheForm() {
        // A search with no results stays on the form, so only a results screen is backed out of.
        if (shown() instanceof SearchResultFragment) {
            activity.onBackPressed();
            idle();
        }
    }

    /**
     * Waits until the list has child views, so callers can read row 0 at once.
     */
    private static RecyclerView rows(View screen, int list) {
        RecyclerView rows = screen.findViewById(list);
        await("rows", () -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void searchThenWhoPlaysThenThePlaysOfOneBroadcaster() {
        openSearch(true);
        assertEquals(R.drawable.ic_male_user_filled,
                org.robolectric.Shadows.shadowOf(((android.widget.ImageView) view(R.id.login_imagebutton)).getDrawable()).getCreatedFromResId());
        assertEquals("All broadcasters", text(R.id.search_broadcaster_group_textview));
        assertEquals("This chart week", text(R.id.search_date_range_textview));

        type(R.id.search_title_textview, "");
        type(R.id.search_label_textview, "");
        type(R.id.search_artist_textview, "marta");
        view(R.id.search_date_range_textview).performClick();
        // Item 1 of the date range picker is "Last 7 days".
        choose(1);
        assertEquals("Last 7 days", text(R.id.search_date_range_textview));
        Map<String, String> query = search();
        assertEquals("marta", query.get("artist"));
        // With "All broadcasters" chosen, the broadcasters parameter is sent as an empty string
        // rather than left out.
        assertEquals("", query.get("broadcasters"));

        assertTrue(shown() instanceof SearchResultFragment);
        RecyclerView results = rows(shown().getView(), R.id.rv_search_result_list);
        // the filter is back when the app is
        MenuItem filter = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The activity is paused and resumed while the results show, and the toolbar filter item
        // must still be visible after it.
        controller.pause().resume();
        assertTrue(filter.isVisible());
        assertEquals(View.GONE, view(R.id.search_no_result_textview).getVisibility());
        String previousDay = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            assertEquals("Marta Valli", text(row, R.id.search_item_artist_textview));
            assertTrue(text(row, R.id.search_item_data_time_textview).matches("\\d\\d:\\d\\d:\\d\\d"));
            String day = text(row, R.id.search_item_data_play_textview);
            boolean header = row.findViewById(R.id.search_item_data_play_textview).getVisibility() == View.VISIBLE;
            // A row shows its day header when its day differs from the row above, and also on
            // every tenth row even when the day repeats. For example, rows 9 and 10 on the same
            // day still give row 10 a header. Row 0 always has one because previousDay starts as
            // null.
            assertEquals("row " + i, !day.equals(previousDay) || i % 10 == 0, header);
            previousDay = day;
        }

        // who plays the song of the first row, in the searched range
        String title = text(results.getChildAt(0), R.id.search_item_title_textview);
        results.getChildAt(0).performClick();
        idle();
        assertTrue(shown() instanceof WhoPlaysFragment);
        // The who plays range starts on the searched from date and ends today, both shown as
        // dd/MM/yyyy.
        LocalDate from = LocalDate.parse(query.get("from").substring(0, 10));
        assertEquals("From " + from.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " to "
                + LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(R.id.who_plays_date_textview));
        RecyclerView broadcasters = rows(shown().getView(), R.id.rv_who_plays_list);
        assertEquals("All versions", text(R.id.who_plays_version_button));
        controller.pause().resume();
        assertTrue(filter.isVisible());
        String firstSpins = text(broadcasters.getChildAt(0), R.id.who_plays_spins_textview);
        assertTrue(Integer.parseInt(firstSpins) > 0);
        // The score is shown with exactly one decimal digit.
        assertTrue(text(broadcasters.getChildAt(0), R.id.who_plays_score_textview).matches("\\d+\\.\\d"));

        view(R.id.who_plays_show_position_button).performClick();
        idle();
        AlertDialog position = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(position.isShowing());
        TextView message = position.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("songs played"));
        String positionTitle = ((TextView) position.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
        // The position dialog's title is compared as literal text followed by a number.
        assertTrue(positionTitle, positionTitle.matches("POSIZIONE #\\d+"));
        position.dismiss();

        // narrowed to one version, then the plays of the first broadcaster
        view(R.id.who_plays_version_button).performClick();
        // Index 0 is "All versions", so item 1 is the first single version, labelled with the song
        // title and then " (".
        choose(1);
        String version = text(R.id.who_plays_version_button);
        assertTrue(version, version.startsWith(title + " ("));
        // With one version picked, the whoplays request sends one song id, so no comma appears in
        // songs.
        assertFalse(standIn.lastQuery("whoplays").get("songs").contains(","));
        // "All versions" loads the versions again, then every one of them
        int versionLoads = standIn.served("songs/versions");
        view(R.id.who_plays_version_button).performClick();
        choose(0);
        // Picking "All versions" again requests songs/versions exactly once more.
        await("all versions", () -> standIn.served("songs/versions") == versionLoads + 1);
        assertEquals("All versions", text(R.id.who_plays_version_button));
        view(R.id.who_plays_version_button).performClick();
        choose(1);
        // After the version change the list is looked up and waited for again, rather than reusing
        // the earlier reference.
        broadcasters = rows(shown().getView(), R.id.rv_who_plays_list);
        String broadcaster = text(broadcasters.getChildAt(0), R.id.who_plays_broadcaster_textview);
        broadcasters.getChildAt(0).performClick();
        idle();
        assertTrue(shown() instanceof WhoPlaysDetailsFragment);
        assertEquals("on " + broadcaster, text(R.id.who_plays_details_on_textview));
        assertEquals(version, text(R.id.who_plays_details_version_textview));
        RecyclerView plays = rows(shown().getView(), R.id.rv_who_plays_details_list);
        assertEquals("1", text(plays.getChildAt(0), R.id.who_plays_details_item_num_textview));
        // Each play shows its date as dd-MM-yyyy, a bar, then the time as HH:mm:ss.
        assertTrue(text(plays.getChildAt(0), R.id.who_plays_details_item_data_play_textview)
                .matches("\\d\\d-\\d\\d-\\d{4} \\| \\d\\d:\\d\\d:\\d\\d"));

        int asked = standIn.served("whoplays/details");
        // A pull on the details list must send exactly one more whoplays/details request.
        pullToRefresh(shown().getView().findViewById(R.id.who_plays_details_list_swipe_refresh_layout));
        await("the plays again", () -> standIn.served("whoplays/details") == asked + 1);

        // who plays asks for its versions again and is left before the answer
        backAtOnce();
        // Two immediate backs leave the details and who plays screens before the versions answer
        // arrives; the results screen must still come up.
        backAtOnce();
        idle();
        assertTrue(shown() instanceof SearchResultFragment);
    }

    @Test
    public void aPullKeepsWhoPlaysToThePickedVersion() {
        openSearch(true);
        // Opens who plays directly for song "101" over the last seven days, without using the
        // form, and the first whoplays query lists both ids.
        activity.onSearchRequested("101", LocalDate.now().minusDays(7) + "T00:00:00", LocalDate.now() + "T23:59:59");
        idle();
        assertEquals("1011,1012", standIn.lastQuery("whoplays").get("songs"));
        view(R.id.who_plays_version_button).performClick();
        // Item 2 picks the second version, so only id "1012" is sent.
        choose(2);
        assertEquals("1012", standIn.lastQuery("whoplays").get("songs"));
        String version = text(R.id.who_plays_version_button);
        int pulls = standIn.served("songs/versions");
        // A pull reloads the versions, but the picked version and its single id must survive the
        // reload rather than fall back to both ids.
        pullToRefresh(view(R.id.who_plays_list_swipe_refresh_layout));
        await("the versions again", () -> standIn.served("songs/versions") == pulls + 1);
        idle();
        assertEquals(version, text(R.id.who_plays_version_button));
        assertEquals("1012", standIn.lastQuery("whoplays").get("songs"));
    }

    @Test
    public void aPickedBroadcasterLimitsTheSearch() {
        openSearch(true);
        view(R.id.search_broadcaster_textview).performClick();
        idle();
        assertTrue(shown() instanceof BroadcasterListFragment);
        RecyclerView list = rows(shown().getView(), R.id.rv_broadcasterlist);
        assertEquals(10, list.getAdapter().getItemCount());

        SearchView search = (SearchView) ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        int asked = standIn.served("broadcasters");
        pullToRefresh(shown().getView().findViewById(R.id.broadcaster_list_swipe_refresh_layout));
        await("the broadcasters again", () -> standIn.served("broadcasters") == asked + 1);
        // The filter is applied after the pull, so it works on the reloaded list and leaves only
        // one of the ten broadcasters.
        search.setQuery("laguna", false);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performClick();
        idle();
        assertTrue(shown() instanceof SearchSongFragment);
        assertEquals("Radio Laguna", text(R.id.search_broadcaster_textview));
        type(R.id.search_title_textview, "a");
        // Picking Radio Laguna limits the search to its id, "4", alone.
        assertEquals("4", search().get("broadcasters"));

        // a pull that fails after the list is left
        backToTheForm();
        view(R.id.search_broadcaster_textview).performClick();
        idle();
        // Stops standIn before the pull, then backs out at once, so the failure arrives after the
        // list is gone; the list must not come back.
        standIn.stop();
        pullToRefresh(shown().getView().findViewById(R.id.broadcaster_list_swipe_refresh_layout));
        backAtOnce();
        idle();
        assertFalse(shown() instanceof BroadcasterListFragment);
    }

    @Test
    public void anEmptyFormSendsNothing() {
        openSearch(true);
        type(R.id.search_title_textview, "");
        type(R.id.search_artist_textview, "");
        type(R.id.search_label_textview, "");
        view(R.id.search_fab).performClick();
        idle();
        // An empty form shows a message and sends no request at all.
        assertTrue(shownTexts(activity.getWindow().getDecorView()).contains("Enter a title, an artist or a label"));
        assertEquals(0, standIn.served("songs/search"));
    }

    @Test
    public void withoutLoginTheSearchAsksForItAndComesBackAfter() {
        openSearch(false);
        assertTrue(shown() instanceof LoginFragment);
        type(R.id.username, USERNAME);
        type(R.id.password, PASSWORD);
        view(R.id.sign_in_button).performClick();
        // After signing in, the app returns to the search form rather than staying elsewhere.
        await("the search again", () -> shown() instanceof SearchSongFragment);
    }

    @Test
    public void titleAndLabelExcludeEachOtherAndTheFormComesBack() {
        openSearch(true);
        type(R.id.search_label_textview, "Sole");
        type(R.id.search_title_textview, "Notte");
        ((TextView) view(R.id.search_title_textview)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", text(R.id.search_label_textview));
        type(R.id.search_label_textview, "Sole");
        ((TextView) view(R.id.search_label_textview)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", text(R.id.search_title_textview));

        // the group narrows the search to the broadcasters of priority 1 and 2
        view(R.id.search_broadcaster_group_textview).performClick();
        choose(1);
        assertEquals("Priority 1 and 2", text(R.id.search_broadcaster_group_textview));
        // The group is compared as a set because the ids may arrive in any order.
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3", "4", "9", "10")),
                new HashSet<>(Arrays.asList(search().get("broadcasters").split(","))));
        backToTheForm();
        // one priority: the third
        view(R.id.search_broadcaster_group_textview).performClick();
        // Item 4 of the group picker is "Priority 3", which sends only ids 5 and 6.
        choose(4);
        assertEquals(new HashSet<>(Arrays.asList("5", "6")), new HashSet<>(Arrays.asList(search().get("broadcasters").split(","))));

        // the typed values are remembered, the whole form comes back with the tab
        openTab(R.id.navigation_realtime);
        openTab(R.id.navigation_searchsong);
        assertEquals("Sole", text(R.id.search_label_textview));
        assertEquals("Priority 3", text(R.id.search_broadcaster_group_textview));
        // The typed label is stored in the default shared preferences under search_song_label_key,
        // which is why it survives the tab change.
        assertEquals("Sole", activity.getSharedPreferences(activity.getPackageName() + "_preferences", 0)
                .getString(activity.getString(R.string.search_song_label_key), null));
    }

    @Test
    public void eachDateRangeSearchesTheDatesItShows() {
        openSearch(true);
        type(R.id.search_title_textview, "a");
        // Each of the four presets must send the dates the form shows, with from at 00:00:00 and
        // to at 23:59:59.
        for (int preset = 0; preset < 4; preset++) {
            view(R.id.search_date_range_textview).performClick();
            choose(preset);
            String shownFrom = text(R.id.search_date_from_textview);
            String shownTo = text(R.id.search_date_to_textview);
            Map<String, String> query = search();
            // The first ten characters of the sent value are the yyyy-MM-dd date, which is
            // reformatted to the form's pattern for comparison.
            assertEquals(shownFrom, LocalDate.parse(query.get("from").substring(0, 10)).format(FORM_DATE));
            assertEquals(shownTo, LocalDate.parse(query.get("to").substring(0, 10)).format(FORM_DATE));
            assertTrue(query.get("from").endsWith("T00:00:00") && query.get("to").endsWith("T23:59:59"));
            backToTheForm();
        }

        // a date picked by hand makes a custom range
        view(R.id.search_date_from_textview).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate picked = LocalDate.now().minusDays(20);
        // DatePickerDialog counts months from 0, so one is subtracted from getMonthValue().
        picker.updateDate(picked.getYear(), picked.getMonthValue() - 1, picked.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Custom range", text(R.id.search_date_range_textview));
        assertEquals(picked.toString() + "T00:00:00", search().get("from"));
    }
}
