/*
 * Builds a tab bar from a string array and swaps a MusicChartsDetailsFragment2 into an anchor
 * container whenever a tab is chosen. onCreate resolves the two colours and onCreateView loads the
 * names and the TabLayout, then calls setupTabs, which needs all of them. Tab position 0 maps to
 * the SANREMO chart type and position 1 to SANREMO_NEW, and selecting any other position only
 * recolours the tab. A selected tab gets a primary-colour background with white text, and an
 * unselected tab swaps the two colours.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.xdevel.earoneclient.R;

import java.util.Objects;
import android.support.v4.content.ContextCompat;

public class SanremoFragment extends Fragment {

    public static final String sanremoLogTag = SanremoFragment.class.getSimpleName();

    /**
     * Loaded in onCreateView from a string array resource; its length sets how many tabs setupTabs
     * creates.
     */
    private String[] tabNames;
    private TabLayout tabLayout;
    private View rootView;
    /**
     * Primary colour, resolved in onCreate; it is the background of the selected tab and the text
     * colour of unselected tabs.
     */
    private int selectedColor;
    /**
     * White, resolved in onCreate; it is the text colour of the selected tab and the background of
     * unselected tabs.
     */
    private int unselectedColor;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SanremoFragment.
     */
    public static SanremoFragment newInstance() {
        return new SanremoFragment();
    }

    private void setupTabs() {
        Fragment fragment;

        // One tab per name, each tagged with its index and given the shared custom layout before
        // it is added.
        for (int tabNamePosition= 0; tabNamePosition < tabNames.length; ++tabNamePosition) {
            TabLayout.Tab tabLayoutTab = tabLayout.newTab();
            tabLayoutTab.setTag(tabNamePosition);
            tabLayoutTab.setCustomView(R.layout.sanremo_fragment_tab_view);
            TextView headerTextView = tabLayoutTab.getCustomView().findViewById(R.id.tab_view_textview);
            headerTextView.setText(tabNames[tabNamePosition]);
            tabLayout.addTab(tabLayoutTab);

            // The first tab is styled as selected and the second as unselected; tabs at position 2
            // or higher keep the layout's own colours until the listener recolours them.
            if (tabLayoutTab.getPosition() == 0) {
                tabLayoutTab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(selectedColor);
                ((TextView) tabLayoutTab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(unselectedColor);
            } else if (tabLayoutTab.getPosition() == 1) {
                tabLayoutTab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(unselectedColor);
                ((TextView) tabLayoutTab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(selectedColor);
            }
        }

        // The listener is registered only after the tabs exist, so the initial selection of the
        // first tab never reaches onTabSelected; the SANREMO chart matching that tab is placed
        // here directly instead.
        fragment = MusicChartsDetailsFragment2.newInstance(ChartFragment.ChartType.SANREMO);
        FragmentTransaction fragT = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
        // The activity's fragment manager does the replace, tagged with the details fragment's log
        // tag so it can be found by that name.
        fragT.replace(R.id.sanremo_fragment_anchor_point, fragment, MusicChartsDetailsFragment2.chartsLogTag);
        // The initial swap allows state loss, while tab changes use a plain commit, which throws
        // IllegalStateException if state has already been saved.
        fragT.commitAllowingStateLoss();
        tabLayout.setSelectedTabIndicatorColor(selectedColor);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(sanremoLogTag,"Tab onTabSelected");
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(selectedColor);
                ((TextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(unselectedColor);



                // Only positions 0 and 1 have a chart type.
                ChartFragment.ChartType chartType;
                if (tab.getPosition() == 0) {
                    chartType = ChartFragment.ChartType.SANREMO;
                } else if (tab.getPosition() == 1) {
                    chartType = ChartFragment.ChartType.SANREMO_NEW;
                } else {
                    // Other positions return after recolouring, leaving the current chart in
                    // place.
                    return;
                }


                Fragment fragment;
                fragment = MusicChartsDetailsFragment2.newInstance(chartType);
                FragmentTransaction fragT = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                fragT.replace(R.id.sanremo_fragment_anchor_point, fragment, MusicChartsDetailsFragment2.chartsLogTag);
                fragT.commit();
            }

            // Reselecting the current tab does nothing, so the chart shown is kept.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(sanremoLogTag,"Tab onTabUnselected");
                // The unselected tab gets its colours swapped back so that only one tab looks
                // highlighted.
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(unselectedColor);
                ((TextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(selectedColor);
            }
        });
    }


    public SanremoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_sanremo, container, false);

        // The tab names must be loaded before setupTabs runs, since the loop reads their length.
        tabNames = getResources().getStringArray(R.array.sanremo_fragment_tab_names);
        tabLayout = rootView.findViewById(R.id.sanremo_tab_layout);

        setupTabs();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }

        // The colours are resolved here, before onCreateView, because setupTabs and the tab
        // listener read both fields.
        selectedColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        unselectedColor = ContextCompat.getColor(getContext(), R.color.white);

    }
}
