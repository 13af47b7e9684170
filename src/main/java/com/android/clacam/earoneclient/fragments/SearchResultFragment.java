/*
 * Lists RealTimeRecord search results passed in through arguments and lets the toolbar's search
 * view filter them as text is typed. newInstance packs the results and the start and end dates
 * into a bundle, onCreate unpacks them, and onCreateView builds a SearchResultAdapter with them
 * and the listener saved in onAttach. The adapter reaches the RecyclerView after a short delay,
 * and setupSearchView then hooks the search view so that each text change filters that adapter.
 * onResume and onPause show and hide the search menu item that setupSearchView stored.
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
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.adapter.LineDividerDecoration;
import com.android.clacam.earoneclient.adapter.SearchResultAdapter;
import com.android.clacam.earoneclient.model.RealTimeRecord;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;
import java.util.Objects;

public class SearchResultFragment extends Fragment {

    View rootView;
    private RecyclerView.Adapter adapter;
    private RecyclerView resultsRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read from the arguments in onCreate; onCreateView calls isEmpty on it, so the fragment must
     * be created through newInstance with a non-null list.
     */
    private ArrayList<RealTimeRecord> results;
    /**
     * Never changed in this class, so onCreateView always picks a LinearLayoutManager.
     */
    private int columnCount = 1;
    /**
     * Set in onAttach, passed to the adapter, and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    private Toolbar toolbar;
    private String startDate;
    private String endDate;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SearchResultFragment.
     */
    public static SearchResultFragment newInstance(ArrayList<RealTimeRecord> results, String startDate, String endDate) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", results);
        args.putString("param2", startDate);
        args.putString("param3", endDate);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchResultFragment() {

        // Required empty public constructor
    }

    private void setupSearchView() {
        toolbar = Objects.requireNonNull(getActivity())
                .findViewById(R.id.toolbar);

        // The search item lives in the activity's toolbar menu; when it is missing no search
        // listeners are set and searchMenuItem stays null, which onPause and onResume check.
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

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
                public void onClick(View v) {

                }
            });
            // Every change of query text is passed straight to the adapter's filter; returning
            // false leaves the rest of the handling to SearchView itself.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    if (adapter instanceof SearchResultAdapter) {
                        ((SearchResultAdapter) adapter).filter(newText);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting does not start a new search; typing has already filtered the
                    // list.
                    return false;
                }
            });
            // Both suggestion handlers return false, so SearchView keeps its default behaviour for
            // suggestions.
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int position) {
                    return false;
                }

                @Override
                public boolean onSuggestionClick(int position) {
                    return false;
                }
            });
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference after detach keeps the fragment from holding on to the activity.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides and collapses the search view when leaving the screen. The keyboard is hidden
        // only if the search view was expanded.
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(false);
            // The action view is read again because onPause can run before setupSearchView has
            // assigned the field.
            searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null && !searchView.isIconified()) {
                searchView.onActionViewCollapsed();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an item found in setupSearchView is shown again; a toolbar without one is left
        // unchanged.
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_search_result_list, container, false);

        // Set the adapter
        Context context = rootView.getContext();

        LinearLayoutManager layoutManager;
        // With one column or fewer a plain linear list is used, otherwise a grid;
        // GridLayoutManager extends LinearLayoutManager, so one variable holds either.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        AppCompatTextView noResultsTextView = rootView.findViewById(R.id.search_no_result_textview);
        // The no-results message shows only for an empty list, but the list and adapter are still
        // set up.
        noResultsTextView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);


        // The adapter receives the start and end dates along with the listener.
        adapter = new SearchResultAdapter(results, listener, startDate, endDate);
        resultsRecyclerView  = rootView.findViewById(R.id.rv_search_result_list);

        swipeRefreshLayout = rootView.findViewById(R.id.search_result_list_swipe_refresh_layout);
        // Pulling to refresh just stops the spinner at once; the results are not reloaded.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });



        resultsRecyclerView.setLayoutManager(layoutManager);
        // The list runs vertically and starts scrolled to the first result.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // attach the adapter after a short delay
        Runnable runnable = new Runnable() {
            public void run() {
                resultsRecyclerView.setAdapter(adapter);
            }
        };
        // The Handler is bound to the thread running onCreateView, and the list stays empty for
        // those 50 milliseconds.
        new Handler().postDelayed(runnable, 50);

        resultsRecyclerView.addItemDecoration(new LineDividerDecoration());


        // The search view is wired only once an adapter that supports filtering exists, because
        // its text listener calls filter on it.
        if (adapter instanceof SearchResultAdapter) {
            setupSearchView();
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, otherwise attaching throws a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement EarOneInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Unchecked cast of the list stored by newInstance; without arguments, results stays
            // null.
            results = (ArrayList<RealTimeRecord>) getArguments().getSerializable("param1");
            startDate = getArguments().getString("param2");
            endDate = getArguments().getString("param3");
        }
    }

}
