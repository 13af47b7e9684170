/*
 * Shows a chart title and a date-range line, then nests a ChartFragment for the chart type given
 * as an argument inside its own layout. newInstance stores the type in the arguments bundle,
 * onCreate reads it back, and onCreateView builds the texts and calls showChartFragment, so the
 * type is in place before the view exists. The date and exhibition-day views and the start date
 * are static, so every instance shares them and they hold whatever the most recently created
 * instance set. onResume shows the activity toolbar's search item and onPause hides it, collapsing
 * an expanded search view and dismissing the keyboard.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.utils.StringHelper;
import com.xdevel.earoneclient.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class MusicChartsDetailsFragment2 extends Fragment {

    /**
     * Used as the log tag here, and also by SanremoFragment as the tag for its fragment
     * transactions.
     */
    public static final String chartsLogTag = MusicChartsDetailsFragment2.class.getSimpleName();

    public static AppCompatTextView dateTextView;
    /**
     * Start date in yyyy-MM-dd form, shared across all instances; encodeDates overwrites it only
     * when given a non-null argument, so a later call with null reuses the last value set.
     */
    public static String date = "2020-02-04";

    public static AppCompatTextView exhibitionDayTextView;
    /**
     * Set from the arguments in onCreate; stays null when no arguments bundle was supplied, and
     * that null is passed on to ChartFragment.newInstance.
     */
    private ChartFragment.ChartType chartType;


    AppCompatTextView accessMsgTextView;

    /**
     * The type goes into the arguments bundle under "chartType" so the framework can re-create the
     * fragment with it; onCreate reads it back under the same key.
     */
    public static MusicChartsDetailsFragment2 newInstance(ChartFragment.ChartType chartType) {
        MusicChartsDetailsFragment2 fragment = new MusicChartsDetailsFragment2();
        Bundle args = new Bundle();
        args.putSerializable("chartType", chartType);
        fragment.setArguments(args);
        return fragment;
    }




    public MusicChartsDetailsFragment2() {
        // Required empty public constructor
    }

    // Returns the encoded start date (replaced by newDate when given) and the encoded current date
    public static String[] encodeDates(String newDate) {

        String[] encodedDates = new String[2];
        // A non-null newDate changes the shared start date for every instance and for all later
        // calls, not just this one.
        if (newDate!=null) date = newDate;
        encodedDates[0] =  StringHelper.encode(date);

        Calendar now = Calendar.getInstance();

        // Today's date uses the same zero-padded year-month-day pattern as the start date, so
        // month 3 and day 5 come out as "03" and "05"; the Italian locale fixes the digits
        // regardless of the device language.
        String d = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(now.getTime());
        encodedDates[1] =  StringHelper.encode(d);

        return encodedDates;
    }

    private void showChartFragment() {
        try {

            // The child fragment manager places the chart inside this fragment's own anchor
            // container, replacing any chart already there.
            ChartFragment chartFragment = ChartFragment.newInstance(chartType);
            FragmentTransaction fragT = getChildFragmentManager().beginTransaction();
            fragT.replace(R.id.music_charts_details_anchor_point, chartFragment);
            // Committing while allowing state loss lets the swap go through even after state has
            // been saved; any IllegalStateException is only logged, so the screen then shows no
            // chart.
            fragT.commitAllowingStateLoss();

        } catch (IllegalStateException e) {
            Log.e(chartsLogTag, e.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The toolbar is looked up in the hosting activity on each pause because this fragment
        // keeps no reference to it.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_search);
        if (menuItem != null) {
            menuItem.setVisible(false);
            SearchView searchView = (SearchView) menuItem.getActionView();
            // Only an expanded search view is collapsed and has the keyboard dismissed for its
            // window; an iconified one is left as it is.
            if (searchView != null && !searchView.isIconified()) {
                searchView.onActionViewCollapsed();
                InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar may be missing from the activity layout, and only then is the search item
        // left untouched.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_search);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_music_charts_details, container, false);

        accessMsgTextView = rootView.findViewById(R.id.music_charts_details_access_msg_textview);
        // The access message stays hidden on this screen.
        accessMsgTextView.setVisibility(View.GONE);

        TextView chartTitleTextView = rootView.findViewById(R.id.music_charts_details_title_textview);
        dateTextView = rootView.findViewById(R.id.music_charts_details_date_textview);
        exhibitionDayTextView= rootView.findViewById(R.id.exhibitionDay_textview);
        exhibitionDayTextView.setVisibility(View.VISIBLE);

        // Passing null keeps the shared start date, so dates[0] is the encoded start date and
        // dates[1] the encoded current date, and both fill the two format arguments of the content
        // string.
        String[] dates = encodeDates(null);
        // The generic weekly airplay title string is filled with the genre title as its format
        // argument.
        String chartTitle = getResources().getString(R.string.airplay_week_charts_title, getString(R.string.title_genre_sanremo));
        chartTitleTextView.setText(chartTitle);
        dateTextView.setText(getResources().getString(R.string.sanremo_week_charts_content, dates[0], dates[1]));

        // A fresh ChartFragment is placed each time the view is created, so the chart is rebuilt
        // after every view re-creation.
        showChartFragment();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement OnFragmentInteractionListener fails at
        // once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement EarOneInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("type");
            // The Serializable stored by newInstance is cast back to ChartType; without a
            // "chartType" entry the field becomes null.
            chartType = (ChartFragment.ChartType) getArguments().getSerializable("chartType");
        }
    }


}
