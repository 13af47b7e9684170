/*
 * Shows a list of broadcasters in a RecyclerView, fetched through the host MainActivity's
 * sendRequest and held in a static list shared by every instance of the fragment. onAttach takes
 * the host as the OnFragmentInteractionListener and onCreateView hands it to the adapter.
 * onCreateView then starts a load, builds the adapter over the shared list and wires
 * pull-to-refresh and the toolbar search box. A load is skipped when the cached list is recent,
 * based on a timestamp kept in MainActivity. Typing in the search box filters the adapter, and
 * onPause and onResume hide and re-show the search item.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.android.clacam.earoneclient.adapter.BroadcasterAdapter;
import com.android.clacam.earoneclient.adapter.LineDividerDecoration;
import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class BroadcasterListFragment extends android.support.v4.app.Fragment {

    /**
     * Log tag used by every Log call in this class.
     */
    private final static String TAG = BroadcasterListFragment.class.getSimpleName();

    /**
     * Static, so the fetched list outlives any single fragment instance. The adapter is built over
     * this same list, and each successful response clears and refills it.
     */
    private static ArrayList<BroadcasterRecord> broadcasters = new ArrayList<>();

    /**
     * Declared as the general Adapter type, so every BroadcasterAdapter-specific call is guarded
     * by an instanceof check.
     */
    private RecyclerView.Adapter adapter;

    /**
     * The only value set here is 1, so onCreateView always picks a LinearLayoutManager.
     */
    private int columnCount = 1;

    /**
     * Set in onAttach, cleared in onDetach, and passed to the adapter in onCreateView.
     */
    private OnFragmentInteractionListener listener;

    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private Toolbar toolbar;

    /**
     * This is the Search item of toolbar.
     * Contains searchView
     */
    private MenuItem searchMenuItem;

    private SearchView searchView;

    public BroadcasterListFragment() {
        // Required empty public constructor
    }

    private Response.Listener<JSONObject> broadcasterListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {

                // Clearing before parsing means a JSONException from parseList leaves the list
                // empty rather than stale.
                broadcasters.clear();

                broadcasters.addAll(BroadcasterRecord.parseList(response));

                // Pushes the refilled list into the adapter so the filtered view is rebuilt from
                // the new data.
                if (adapter instanceof BroadcasterAdapter) {
                    ((BroadcasterAdapter) adapter).setItems(broadcasters);
                }

            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                // Runs whether or not parsing succeeded, so the pull-to-refresh spinner never
                // stays on after a response.
                stopRefreshing();
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            try {
                // getString throws IllegalStateException once the fragment is detached from its
                // context, which is why it is caught here.
                Log.d(TAG, getString(R.string.error_listener_msg) + " " + volleyError.toString());
            } catch (NullPointerException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    /**
     * Passed by the swipe gesture so a pull always sends a request regardless of cache age.
     */
    private static final Boolean forceRefresh = true;

    private void loadBroadcasters(Boolean refresh) {
        // Uptime is monotonic and excludes deep sleep. If lastBroadcastersTime were 10000 and the
        // interval 60000, a call at 65000 would be skipped and one at 70001 would send.
        long ct = SystemClock.uptimeMillis();
        // Skip the request while cached data is recent enough, unless a refresh is forced
        if (broadcasters.isEmpty() || refresh || MainActivity.lastBroadcastersTime == null || ct > MainActivity.lastBroadcastersTime + ChartFragment.CACHE_DURATION_MS) {
            // The timestamp is set before the request goes out and is not reset on error. A failed
            // request therefore still holds off non-forced loads for the cache window, unless the
            // list is empty.
            MainActivity.lastBroadcastersTime = ct;
            // requireNonNull below throws if the fragment is no longer attached to an activity.
            String getUrl = ApiUrls.getBroadcastersUrl();
            Log.d(TAG, "volleyGetBroadcasters GetUrl " + getUrl);
            ((MainActivity) Objects.requireNonNull(getActivity()))
                    .sendRequest(getUrl, broadcasterListener, errorListener);
        }
    }

    /**
     * Looks the toolbar up in the activity's layout, so the host must contain R.id.toolbar with an
     * action_search menu item, or the search setup is skipped. Only the text-change callback does
     * any work; the others return false and leave the SearchView's default handling in place.
     */
    private void setupSearchView() {

        toolbar = (Toolbar) Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);

        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);

            searchView = (SearchView) searchMenuItem.getActionView();

            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(final String s) {

                    // Filters on every keystroke, including the empty string when the query is
                    // cleared.
                    if (adapter instanceof BroadcasterAdapter) {
                        ((BroadcasterAdapter) adapter).filter(s);
                    }

                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(final String s) {
                    return false;
                }
            });

            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(final int i) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(final int i) {
                    return false;
                }
            });
        }
    }

    /**
     * No arguments Bundle is set here, so getArguments returns null in onCreate for instances made
     * this way.
     */
    public static BroadcasterListFragment newInstance() {
        return new BroadcasterListFragment();
    }

    private void stopRefreshing() {
        // The layout is null until onCreateView has run, while network callbacks can arrive at any
        // time.
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    /**
     * A non-forced load, so cached data inside the cache window is reused.
     */
    private void refreshBroadcasters() {
        loadBroadcasters(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity after it detaches.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (searchMenuItem != null) {
            // Hides the search item while this fragment is not in front, since the toolbar belongs
            // to the activity.
            searchMenuItem.setVisible(false);

            searchView = (SearchView) searchMenuItem.getActionView();

            // Only an expanded SearchView is collapsed and has the soft keyboard hidden.
            if (searchView != null && !searchView.isIconified()) {
                // Collapse the action view
                searchView.onActionViewCollapsed();

                // reset keyboard
                InputMethodManager imm = (InputMethodManager) Objects
                        .requireNonNull(getActivity())
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Flag 0 hides the keyboard with no extra conditions.
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar field is only assigned by setupSearchView. When it is set, this re-shows the
        // search item that onPause hid.
        if (toolbar != null) {
            searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_broadcaster_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        LinearLayoutManager layoutManager;
        // GridLayoutManager extends LinearLayoutManager, so one variable can hold either kind.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }
        // Starts the load before the adapter exists. Volley delivers responses later on the main
        // thread, where broadcasterListener pushes results to whatever adapter is assigned by
        // then.
        refreshBroadcasters();
        // The adapter is built over the static list, so cached broadcasters appear even when no
        // request is sent.
        adapter = new BroadcasterAdapter(broadcasters, listener);

        recyclerView = view.findViewById(R.id.rv_broadcasterlist);

        swipeRefreshLayout = view.findViewById(R.id.broadcaster_list_swipe_refresh_layout);
        // A pull gesture forces a request, and both response callbacks turn the spinner off.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBroadcasters(forceRefresh);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // Vertical orientation applies to both the linear and the grid case.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The Handler uses the calling thread's looper, so the adapter is attached about 100 ms
        // after onCreateView returns. Until then the list shows no rows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 100);

        recyclerView.addItemDecoration(new LineDividerDecoration());

        // Always true here, since a BroadcasterAdapter was just assigned.
        if (adapter instanceof BroadcasterAdapter) {
            setupSearchView();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface fails fast with a RuntimeException at
        // attach time.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

}
