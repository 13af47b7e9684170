/*
 * Shows the BroadcasterRecord list for a song over a date range, with a button to pick one of the
 * song's versions, a button that shows the song's position, and a toolbar search that filters the
 * list. Loading has two steps: loadWhoPlays fetches the versions, and versionsListener turns them
 * into playlistIds. loadSongs then fetches the records that songsListener pushes into the
 * WhoPlaysAdapter with those ids and selectedVersion. The version dialog either reruns both steps
 * or narrows playlistIds to one id and reruns only the second. stopRefreshing ends both the
 * pull-to-refresh and the activity's loading indicator.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.adapter.LineDividerDecoration;
import com.android.clacam.earoneclient.adapter.WhoPlaysAdapter;
import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.model.TrackRecord;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class WhoPlaysFragment extends Fragment {

    public static final String TAG = WhoPlaysFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Nothing in this class changes this from 1, so onCreateView always takes the
     * LinearLayoutManager branch.
     */
    private int spanCount = 1;
    private OnFragmentInteractionListener listener;

    //fragment variables
    View rootView;
    AppCompatTextView dateTextView;
    AppCompatButton positionButton;
    AppCompatButton versionButton;

    /**
     * The adapter is built with this instance; songsListener clears and refills it in place and
     * then passes it to update.
     */
    private ArrayList<BroadcasterRecord> songs = new ArrayList<>();

    /**
     * Replaced by each versions response. The version dialog builds its titles from this list in
     * the same order and indexes back into it.
     */
    private ArrayList<TrackRecord> versions = new ArrayList<>();
    /**
     * Song ids sent with the songs request. versionsListener assigns a new list, while the version
     * dialog clears and refills the current one in place.
     */
    private ArrayList<String> playlistIds = new ArrayList<>();

    private String songId;
    private String startDate;
    private String endDate;
    /**
     * Null until the first songs load copies the first version's title or the user picks a
     * version. On each versions reload it decides whether playlistIds is narrowed to one id.
     */
    private String selectedVersion;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    //search
    private Toolbar toolbar;
    /**
     * Set only by setupSearch; onPause and onResume check it for null, so they do nothing when no
     * search item was found.
     */
    private MenuItem searchMenuItem;
    private SearchView searchView;


    /**
     * songId, startDate and endDate are stored under param1..param3, and onCreate reads them back
     * with the same keys.
     */
    public static WhoPlaysFragment newInstance(String songId,String startDate,String endDate) {
        WhoPlaysFragment fragment = new WhoPlaysFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, songId);
        args.putString(ARG_PARAM2, startDate);
        args.putString(ARG_PARAM3, endDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WhoPlaysFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            songId = getArguments().getString(ARG_PARAM1);
            startDate = getArguments().getString(ARG_PARAM2);
            endDate = getArguments().getString(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_who_plays_list, container, false);

        dateTextView = (AppCompatTextView) rootView.findViewById(R.id.who_plays_date_textview);
        positionButton = (AppCompatButton) rootView.findViewById(R.id.who_plays_show_position_button);
        versionButton = (AppCompatButton) rootView.findViewById(R.id.who_plays_version_button);

        dateTextView.setText(getResources().getString(
                R.string.chart_airplay_radio_realtime_content,
                formatDate(startDate),
                formatDate(endDate)
                )
        );

        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositionClicked(v);
            }
        });
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVersionClicked(v);
            }
        });

        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;

        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // Built with the still-empty lists and a null selectedVersion; later data reaches it only
        // through update in songsListener.
        adapter = new WhoPlaysAdapter(songs,listener,playlistIds, selectedVersion,startDate,endDate);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_who_plays_list);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.who_plays_list_swipe_refresh_layout);
        // A swipe reruns both loading steps, so a chosen version is reapplied by versionsListener
        // rather than kept only in playlistIds.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList(songId);
            }
        });


        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The adapter is attached about 50 ms after the view is returned, on the looper of the
        // thread running onCreateView; data arriving earlier still lands in songs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new LineDividerDecoration());

        // Starts the two-step load: versions first, then songs from versionsListener.
        refreshList(songId);

        // adapter was just created as a WhoPlaysAdapter, so this check always passes and the
        // search item is wired on every view creation.
        if(adapter instanceof WhoPlaysAdapter){
            setupSearch();
        }

        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
        // The search item belongs to the activity toolbar, so it is hidden while this screen is
        // paused. An expanded search field is collapsed, and the keyboard is closed through the
        // activity's input method service.
        if(searchMenuItem!=null){
            searchMenuItem.setVisible(false);
            // The action view is fetched again here rather than trusting the field set in
            // setupSearch.
            searchView = (SearchView) searchMenuItem.getActionView();
            if(searchView!=null) {
                if(!searchView.isIconified()) {
                    searchView.onActionViewCollapsed();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the search item again when the screen returns to the front.
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Runs after super.onDetach, when getActivity() can already be null; stopRefreshing
        // catches the resulting exception itself.
        stopRefreshing();
        listener = null;
    }

    private Response.Listener<JSONObject> versionsListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Both versions and playlistIds get new list objects here, so an older reference
                // keeps the old contents.
                versions = TrackRecord.parseList(response);
                //extract songIds
                playlistIds = new ArrayList<>(TrackRecord.extractSongIds(versions));
                // A version picked in the dialog stays the only one loaded.
                for (TrackRecord version : versions) {
                    // Example: versions titled A with songId "0" and B with songId "42". With
                    // selectedVersion B, playlistIds is replaced by the one-element list "42".
                    // With A or null it keeps the extracted ids, because a match on "0" is
                    // skipped. If several titles match, the last one wins.
                    if (version.title.equals(selectedVersion) && !version.songId.equals("0")) {
                        playlistIds = new ArrayList<>(Collections.singletonList(version.songId));
                    }
                }
                // With no ids the songs request is skipped and the adapter keeps whatever it
                // showed before.
                if(!playlistIds.isEmpty()) {
                    //load songs with retrieved ids
                    loadSongs(playlistIds);
                } else {
                    //hide the refreshbar
                    stopRefreshing();
                }
            } catch (JSONException j){
                Log.e(TAG,j.toString());
                stopRefreshing();
                // On a parse error the same recovery as elsewhere runs: if a SearchSongFragment is
                // registered under its tag, its currentTag is set and MainActivity.loadAccountInfo
                // is called with that fragment's login callbacks.
                SearchSongFragment searchSongFragment = getActivity() == null ? null : (SearchSongFragment)getActivity().getSupportFragmentManager().findFragmentByTag(SearchSongFragment.TAG);
                if(searchSongFragment!=null) {
                    try {
                        searchSongFragment.currentTag = SearchSongFragment.TAG;
                        ((MainActivity) getActivity())
                                .loadAccountInfo(searchSongFragment.loginListener, searchSongFragment.loginErrorListener);
                    } catch (NullPointerException n) {
                        Log.e(TAG, n.toString());
                    }
                }
            } catch (NullPointerException n) {
                // The screen was left before the versions came.
                Log.e(TAG, n.toString());
            }
        }
    };

    //songs response listener
    private Response.Listener<JSONObject> songsListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Clearing happens before parsing, so a parse failure leaves songs empty without
                // telling the adapter; on success the adapter gets the current playlistIds and
                // selectedVersion.
                songs.clear();
                songs.addAll(BroadcasterRecord.parseList(response));
                if (adapter instanceof WhoPlaysAdapter) {
                    ((WhoPlaysAdapter) adapter).update(songs, playlistIds,selectedVersion);
                }
            } catch (JSONException j) {
                Log.e(TAG, j.toString());
            } finally {
                //hide the refreshbar
                stopRefreshing();
            }
        }
    };

    private Response.Listener<JSONObject> positionListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // getBoolean throws JSONException when success is missing or not a boolean, and
                // getJSONObject throws when result is missing; both land in the catch.
                final Boolean success = response.getBoolean("success");
                if(success){
                    String pos = response.getJSONObject("result").optString("pos");
                    String message = response.getJSONObject("result").optString("message");
                    // optString yields an empty string for a missing key, so the dialog appears
                    // only when both pos and message are present and non-empty.
                    if(!pos.equals("") && !message.equals("")) {
                        showPositionDialog(pos,message);
                    }
                }
            } catch (JSONException j){
                Log.e(TAG,j.toString());
            } finally {
                // Also turns off the activity loading indicator that loadSongPosition turned on.
                stopRefreshing();
            }

        }
    };


    /**
     * Shared by the versions, songs and position requests, so any failed request ends both
     * indicators through stopRefreshing.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            try {
                Log.d(TAG, getActivity().getString(R.string.error_listener_msg) + " " + error.toString());
            } catch (NullPointerException n) {
                Log.e(TAG,n.toString());
            } finally {
                stopRefreshing();
            }


        }
    };


    //reusable methods
    private void onPositionClicked(View view){
        loadSongPosition(songId);
    }

    private void onVersionClicked(View view){
        showVersionsDialog(view);
    }

    private void refreshList(String songId){
        loadWhoPlays(songId);
    }

    /**
     * Turns on the activity loading indicator and requests the song's position for the stored date
     * range; positionListener or errorListener turn it off again through stopRefreshing.
     */
    private void loadSongPosition(String songId){
        //call api
        final String requestUrl = ApiUrls.getSongPositionUrl(songId,startDate,endDate);
        Log.d(TAG, "volleyGetSongPosition GetUrl " + requestUrl);

        ((MainActivity) getActivity()).showLoading(true);
        ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(
                requestUrl,
                positionListener,
                errorListener
        );
    }

    private void loadSongs(ArrayList<String> playlistIds){

        ((MainActivity) getActivity()).showLoading(true);
        // On the first songs load the button text is still empty, so the first version's title
        // becomes selectedVersion and the button label. Later loads keep whatever the button
        // already shows.
        if (!versions.isEmpty()) {
            if (versionButton.getText().toString().equals("")) {
                selectedVersion = versions.get(0).title;
                versionButton.setText(selectedVersion);
            }
        }

        final String requestUrl = ApiUrls.getWhoPlaysSongsUrl(playlistIds, startDate, endDate);
        Log.d(TAG, "volleyGetWhoPlaysSong GetUrl " + requestUrl);

        // The pull-to-refresh indicator is turned on here only while the list is empty; a swipe
        // shows it on its own.
        if (songs.isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(
                requestUrl,
                songsListener,
                errorListener
        );

    }

    /**
     * This request uses only songId; the date range is applied later in the songs request.
     */
    private void loadWhoPlays(String songId){

        ((MainActivity) getActivity()).showLoading(true);
        //call api
        final String requestUrl = ApiUrls.getWhoPlaysListUrl(songId);
        Log.d(TAG, "refreshWhoPlaysList GetUrl " + requestUrl);

        ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(
                requestUrl,
                versionsListener,
                errorListener
        );
    }

    //Position dialog
    public void showPositionDialog(String pos, String message){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Objects.requireNonNull(getContext()));

        // For example, pos "3" gives the title "POSIZIONE #3".
        final String contentTitle = "POSIZIONE #" + pos;
        builder.setTitle(contentTitle);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and show it
        builder.create().show();
    }

    //Version dialog
    public void showVersionsDialog(View view){

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Objects.requireNonNull(getContext()));

        builder.setTitle(R.string.song_versions_dialog_title);
        builder.setIcon(R.mipmap.ic_launcher);
        //extract title from versions
        List<String> items = new ArrayList<>();
        // Titles are added in list order, so the index the dialog returns as which points at the
        // same entry in versions.
        for(TrackRecord track: versions){
            items.add(track.title);
        }

        final String[] titleArray = items
                .toArray(new String[items.size()]);

        builder.setItems(titleArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedVersion = titleArray[which];

                //retrieve selectedVersion songId
                final String versionId = versions.get(which).songId;
                versionButton.setText(selectedVersion);

                // Picking the version whose songId is "0" stores its title in selectedVersion and
                // reruns both steps. versionsListener then keeps all extracted ids because it
                // never narrows to "0".
                if(versionId.equals("0")){
                    //reload the whole list
                    refreshList(songId);
                } else {
                    //we override playlistIds
                    playlistIds.clear();
                    // This changes the list object playlistIds currently refers to, which
                    // songsListener then hands to the adapter.
                    playlistIds.add(versionId);
                    if (!playlistIds.isEmpty()) {
                        //load songs with retrieved ids
                        loadSongs(playlistIds);
                    }
                }

            }
        });

        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Looks up the activity's Toolbar by the id toolbar and its action_search menu item, so the
     * activity layout must contain both. If the item is absent nothing is wired and searchMenuItem
     * stays null. requireNonNull throws when this runs while detached.
     */
    private void setupSearch(){

        toolbar = (Toolbar) Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        if(searchMenuItem!=null) {
            searchMenuItem.setVisible(true);
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //stub
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets the SearchView run its default close handling.
                    return false;
                }
            });
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //stub
                }
            });

            // Only onQueryTextChange passes text to the adapter filter. onQueryTextSubmit ignores
            // it. Both return false.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    if (adapter instanceof WhoPlaysAdapter) {
                        //pass the query
                        ((WhoPlaysAdapter) adapter).filter(query);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    return false;
                }
            });
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    // Returning false from both suggestion callbacks leaves suggestion handling to
                    // the SearchView's default behaviour.
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    return false;
                }
            });
        }
    }

    /**
     * Rewrites text of the form four-digit year, month and day separated by hyphens into
     * day/month/year separated by slashes, with both patterns in the Italian locale. If parsing
     * fails the exception is logged and the input is returned unchanged.
     */
    private String formatDate(String input){
        final SimpleDateFormat inputFormat = new SimpleDateFormat ("yyyy-MM-dd", Locale.ITALY);
        Date date;
        String output = input;
        try{
            date = inputFormat.parse(input);
            final SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
            output = outputFormat.format(date);
        } catch ( ParseException p ){
            Log.e(TAG,p.toString());
        }

        return output;
    }

    /**
     * Runs at the end of every response path and from onDetach, so both the pull-to-refresh
     * indicator and the activity loading indicator end whichever request finished.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException n) {
                Log.e(TAG,n.toString());
            }
        }

        // Catches the NullPointerException raised when getActivity() returns null.
        try {
            ((MainActivity) getActivity()).showLoading(false);
        } catch (NullPointerException n) {
            Log.e(TAG,n.toString());
        }
    }

}
