/*
 * Hosts the home screen: a ViewPager that HomePagerAdapter fills with four child fragments, and a
 * TabLayout bound to it for the page titles. The adapter uses the child fragment manager, so the
 * pages belong to this fragment rather than to the activity. getViewPager exposes the pager to
 * other code once onCreateView has run.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.xdevel.earoneclient.R;

public class MainHomeFragment extends android.support.v4.app.Fragment {
    /**
     * Tag of this fragment
     */
    public static final String LOG_TAG = MainHomeFragment.class.getSimpleName();
    /**
     * Our pager adapter which fill the viewpager with Pager views, each page is a fragment.
     */
    private HomePagerAdapter pagerAdapter;
    /**
     * The actual view pager.
     */
    private ViewPager viewPager;

    public static MainHomeFragment createDefault() {
        return new MainHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1;
            int mParam2;
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getInt("param2");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mainhome, container, false);
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current one alive, so with four pages all of them
        // stay created while swiping.
        viewPager.setOffscreenPageLimit(3);
        TabLayout tabLayout = rootView.findViewById(R.id.tbl);
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        return rootView;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host activity does not implement the interaction listener.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
        } else {
            OnFragmentInteractionListener callback = (OnFragmentInteractionListener) context;
        }
    }

    public class HomePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public HomePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem and getPageTitle, so their default branches are
            // not reached while the count is 4.
            return 4;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return HomeFragment.newInstance(); // "Home"
                case 1:
                    return ShowcaseFragment.newInstance(); // "Showcase"
                case 2:
                    return RadioDateFragment.newInstance(); // "Radiodate"
                case 3:
                    return NewsFragment.newInstance(); // "News"
                default:
                    return MainActivity.SectionFragment.newInstance(position + 1);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return MainHomeFragment.this.getString(R.string.Home);
                case 1:
                    return MainHomeFragment.this.getString(R.string.Showcase);
                case 2:
                    return MainHomeFragment.this.getString(R.string.Radiodate);
                case 3:
                    return MainHomeFragment.this.getString(R.string.News);
            }
            return null;
        }
    }
    /**
     * Returns null until onCreateView has assigned the pager.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }
}
