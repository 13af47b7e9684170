/*
 * Builds a screen whose heading shows the current week number and date, and embeds a chart below
 * it as a child fragment. onCreateView inflates the layout and fills the heading from
 * getWeekAndDate through the showcase_content string resource. It then puts a ChartFragment of
 * type SHOWCASE into the anchor view through the child fragment manager. The host context must
 * implement OnFragmentInteractionListener, or onAttach throws before any view is created.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.xdevel.earoneclient.R;

import java.util.Calendar;
import java.util.Date;

public class ShowcaseFragment extends Fragment {

    private AppCompatTextView dateTextView;

    /**
     * Returns a two-element array. Index 0 is the week of the year from a Calendar in the default
     * time zone and locale. Index 1 is today's date as abbreviated weekday, day, full month name
     * and four-digit year, followed by one trailing space. onCreateView relies on this order when
     * filling the string resource.
     */
    private String[] getWeekAndDate() {
        final Calendar calendar = Calendar.getInstance();
        final String currentWeek = String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR));
        final String date = String.valueOf(DateFormat.format("EEE d MMMM yyyy ",
                new Date().getTime()));
        return new String[]{currentWeek,date};
    }


    public ShowcaseFragment() {
        // Required empty public constructor
    }

    public static ShowcaseFragment newInstance() {
        return new ShowcaseFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
        }

        OnFragmentInteractionListener mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            final String mParam1 = getArguments().getString("param1");
            final String mParam2 = getArguments().getString("param2");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_showcase, container, false);
        //layout variables
        ChartFragment chartFragment;
        android.support.v4.app.FragmentTransaction fragmentTransaction;

        View anchorView = view.findViewById(R.id.showcase_anchor_point);
        // The anchor view is also the container the chart fragment is placed into below, so it has
        // to be visible for the chart to be seen.
        anchorView.setVisibility(View.VISIBLE);

        dateTextView = (AppCompatTextView) view.findViewById(R.id.showcase_date_textview);
        final String[] weekdata =getWeekAndDate();

        final String date_text = getResources().getString(R.string.showcase_content,weekdata[0],weekdata[1]);
        dateTextView.setText(date_text);

        //load showcase chart
        chartFragment = ChartFragment.newInstance(ChartFragment.ChartType.SHOWCASE);
        // Using the child fragment manager ties the chart's lifecycle to this fragment rather than
        // to the activity.
        fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.showcase_anchor_point, chartFragment);
        fragmentTransaction.commit();

        return view;
    }


    

}
