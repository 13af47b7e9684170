/*
 * Shows the plays of a set of songs on one broadcaster between a start and an end date, loaded
 * from a web API into a RecyclerView. newInstance packs the broadcaster record, song ids, version
 * label and date range into the arguments, and onCreate unpacks them. onCreateView fills the
 * header, builds the list and sends the first request through the host MainActivity. Both response
 * callbacks rewrite or leave the shared plays list and end in a finally that stops the refresh
 * indicator. A pull-to-refresh repeats the same request with the same ids and dates.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.adapter.LineDividerDecoration;
import com.android.clacam.earoneclient.adapter.WhoPlaysDetailsAdapter;
import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.model.RealTimeRecord;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
public class WhoPlaysDetailsFragment extends Fragment {
    public static final String TAG = WhoPlaysDetailsFragment.class.getSimpleName();


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";

    /**
     * Nothing in this class changes this from 1, so onCreateView always takes the
     * LinearLayoutManager branch.
     */
    private int spanCount = 1;
    private OnFragmentInteractionListener listener;
    private String startDate;
    private String endDate;

    //fragment variables
    View rootView;
    private AppCompatTextView dateTextView;
    private AppCompatTextView onTextView;
    private AppCompatTextView versionTextView;

    private BroadcasterRecord item;
    private ArrayList<String> songIds;
    private String version;
    /**
     * successListener clears and refills this same instance rather than assigning a new list, then
     * passes it to the adapter's setItems.
     */
    private ArrayList<RealTimeRecord> plays = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * All five values go into the bundle under param1..param5, and onCreate reads them back with the
     * same keys. A key change must be made in both places. item goes in through putSerializable, so
     * BroadcasterRecord has to stay Serializable.
     */
    public static WhoPlaysDetailsFragment newInstance(BroadcasterRecord item, ArrayList<String> songIds, String version, String startDate, String endDate) {
        WhoPlaysDetailsFragment fragment = new WhoPlaysDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, item);
        args.putStringArrayList(ARG_PARAM2, songIds);
        args.putString(ARG_PARAM3, version);
        args.putString(ARG_PARAM4, startDate);
        args.putString(ARG_PARAM5, endDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WhoPlaysDetailsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            item = (BroadcasterRecord) getArguments().getSerializable(ARG_PARAM1);
            songIds = getArguments().getStringArrayList(ARG_PARAM2);
            version = getArguments().getString(ARG_PARAM3);
            startDate = getArguments().getString(ARG_PARAM4);
            endDate = getArguments().getString(ARG_PARAM5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_who_plays_details_list, container, false);

        dateTextView = (AppCompatTextView) rootView.findViewById(R.id.who_plays_details_date_textview);
        onTextView = (AppCompatTextView) rootView.findViewById(R.id.who_plays_details_on_textview);

        versionTextView = (AppCompatTextView) rootView.findViewById(R.id.who_plays_details_version_textview);

        // item is dereferenced without a null check just below, so the fragment must be created
        // through newInstance with a non-null record.
        dateTextView.setText(getResources().getString(R.string.chart_airplay_radio_realtime_content,formatDate(startDate),formatDate(endDate)));
        onTextView.setText(getResources().getString(R.string.who_plays_details_on,item.broadcasterName));
        versionTextView.setText(version);

        // Set the adapter
        Context context = rootView.getContext();
        // GridLayoutManager extends LinearLayoutManager, which lets one variable hold either
        // choice and lets the setOrientation call below apply to both.
        LinearLayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // The request takes a list of broadcaster ids; this screen always sends a one-element list
        // holding the record's id, kept final so the refresh listener reuses the same list.
        final ArrayList<String> broadcasterIds = new ArrayList<>();
        broadcasterIds.add(item.broadcasterId);
        // listener is already set here because onAttach runs before onCreateView and throws if the
        // host does not implement the interface.
        adapter = new WhoPlaysDetailsAdapter(plays,listener);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_who_plays_details_list);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);


        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.who_plays_details_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestDetails(songIds,broadcasterIds);
            }
        });


        // The Handler is bound to the looper of the thread running onCreateView, so the adapter is
        // attached about 50 ms after the view is returned. A response arriving earlier still lands
        // in plays, the list the adapter was built with.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new LineDividerDecoration());
        // Initial load; plays is still empty at this point, so requestDetails turns the refresh
        // indicator on by hand.
        requestDetails(songIds,broadcasterIds);

        return rootView;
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
        listener = null;
    }

    //reusable listeners
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Clearing happens before parsing, so a parse failure leaves the list empty and
                // the adapter is not updated until a later success.
                plays.clear();
                plays.addAll(RealTimeRecord.parseResponse(response));

                if(adapter instanceof WhoPlaysDetailsAdapter){
                    ((WhoPlaysDetailsAdapter) adapter).setItems(plays);
                }

            } catch (JSONException j){
                Log.e(TAG,j.toString());
                // On a parse error, getActivity() is checked for null before the lookup. If a
                // SearchSongFragment is registered under its tag, its currentTag is set and
                // MainActivity.loadAccountInfo is called with that fragment's login callbacks. A
                // NullPointerException from that call is caught and logged.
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
            } finally {
                stopRefreshing();
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            try {
                // getActivity() returns null once the fragment is detached; the resulting
                // NullPointerException is caught so the finally block still stops the indicator.
                Log.d(TAG, getActivity().getString(R.string.error_listener_msg) + " " + error.toString());
            } catch (NullPointerException n) {
                Log.e(TAG,n.toString());
            } finally {
                stopRefreshing();
            }


        }
    };

    /**
     * Builds the URL from the song ids, the broadcaster ids and the stored date range, then sends
     * it through MainActivity with the two shared callbacks. The fragment must be attached to a
     * MainActivity: requireNonNull throws when getActivity() is null, and the cast fails for any
     * other host.
     */
    private void requestDetails(final ArrayList<String> songIds, final ArrayList<String> broadcasterId){
        final String requestUrl = ApiUrls.getWhoPlaysDetailsUrl(songIds,broadcasterId,startDate,endDate);
        Log.d(TAG, "volleyGetWhoPlaysDetails GetUrl " + requestUrl);

        // The indicator is turned on here only when the list is empty, as on the first load; a
        // swipe gesture shows it without this call.
        if (plays.isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(
                requestUrl,
                successListener,
                errorListener
        );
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
     * Does nothing if the layout has not been looked up yet; otherwise stops the pull-to-refresh
     * indicator, logging any NullPointerException instead of letting it reach the response
     * callback.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException n) {
                Log.e(TAG,n.toString());
            }
        }
    }
}
