/*
 * Builds the home screen: a weekly chart embedded as a child fragment, a promotional banner, a
 * second banner whose visibility the server decides, and two rows of three artist tiles.
 * onCreateView finds the views, then starts each section's load. Each load either binds data kept
 * in static fields or sends a request through the host MainActivity; the Volley listeners then
 * parse the reply, store it and bind it to the views. The static lists and banner state, together
 * with timestamps kept on MainActivity, form a cache shared by every instance of this fragment, so
 * a recreated fragment can show data without a new request while that data is still fresh. Views
 * must be found in onCreateView before any listener or bind method runs, since those write into
 * the view fields.
 */
package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.squareup.picasso.RequestCreator;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.Artist;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen fragment.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 */
public class HomeFragment extends android.support.v4.app.Fragment
{
    /**
     * Host callback set in onAttach and cleared in onDetach; used to open another fragment when
     * the second banner is tapped.
     */
    private OnFragmentInteractionListener listener;

    private View rootView;
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Row count passed to the embedded week-chart fragment.
     */
    private static final Integer chartLimit = 5;
    private AppCompatTextView weekChartsTitle, weekChartsDate;
    private AppCompatImageButton firstPlayButton1, firstPlayButton2, firstPlayButton3;
    private AppCompatImageButton featuredArtistButton1, featuredArtistButton2, featuredArtistButton3;
    private AppCompatTextView firstPlayTitle1, firstPlayTitle2, firstPlayTitle3;
    private AppCompatTextView featuredArtistTitle1, featuredArtistTitle2, featuredArtistTitle3;
    private AppCompatImageView homeBannerView, sanremoBannerView;
    /**
     * Static so the lists outlive the fragment; the load methods compare MainActivity timestamps
     * against ChartFragment.CACHE_DURATION_MS to decide whether these are fresh enough to bind.
     */
    private static ArrayList<Artist> featuredArtists = new ArrayList<>();
    private static ArrayList<Artist> firstPlays = new ArrayList<>();
    /**
     * Last visibility flag from the server, kept static with the URL below so loadSanremoBanner
     * can restore the banner without a request; it is public, so it can be read from outside this
     * class.
     */
    public static Boolean sanremoVisible = false;
    private static String sanremoBannerUrl;

    /**
     * Counts consecutive failed banner requests whose message contains an IOException; a
     * successful response resets it, and the error listener uses it to cap retries.
     */
    private int errorCount = 0;

    private Response.Listener<JSONObject> firstPlaysListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            try {
                // Replaces the static list wholesale, so the cache then holds the newest reply;
                // binding right after needs at least three entries.
                firstPlays = Artist.parseList(response);
                bindFirstPlays();
            }
            catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private Response.Listener<JSONObject> featuredArtistsListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            try {
                featuredArtists = Artist.parseList(response);
                bindFeaturedArtists();
            }
            catch (JSONException | IllegalArgumentException | NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private Response.Listener<JSONObject> bannerListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            try {
                // Only the first element of "items" is used; an empty array or a missing key
                // throws JSONException, caught below, and the banner view stays unchanged.
                JSONArray jsonItems = response.getJSONArray("items");
                JSONObject mBanner = jsonItems.getJSONObject(0);
                // Written to MainActivity statics so later onCreateView calls can load the image
                // directly without a new request, as long as both the URL and the link are
                // non-empty.
                MainActivity.cachedBannerUrl = mBanner.getString("url");
                MainActivity.cachedBannerLink = mBanner.getString("link");

                Log.d(TAG, "sBannerUrl " + MainActivity.cachedBannerUrl);

                RequestCreator imageRequest = Picasso.with(getContext()).load(MainActivity.cachedBannerUrl);
                imageRequest.error(R.drawable.image_error_grey);
                imageRequest.into(homeBannerView);
            }
            catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            try {
                // getActivity() returns null once the fragment is detached, so a late error reply
                // throws here and the catch reduces it to a log line.
                Log.d(TAG, getActivity().getString(R.string.error_listener_msg) + " " + error.toString());
            }
            catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private Response.Listener<JSONObject> sanremoListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            Log.d(TAG, "Get Response " + response.toString());

            try {
                // A missing "result", "imageUrl" or "isVisible" throws JSONException before the
                // view is touched, so the banner keeps its previous visibility and errorCount is
                // not reset.
                JSONObject result = response.getJSONObject("result");

                sanremoBannerUrl = result.getString("imageUrl");
                sanremoVisible = result.getBoolean("isVisible");

                // GONE rather than INVISIBLE, so a hidden banner takes no space in the layout.
                sanremoBannerView.setVisibility(sanremoVisible ? View.VISIBLE : View.GONE);
                if (sanremoVisible)
                    Picasso.with(getContext()).load(sanremoBannerUrl).into(sanremoBannerView);

                // Success ends a run of failures, so a later failure starts again with the full
                // retry allowance.
                errorCount = 0;
            }
            catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Error Listener for server response.
     */
    private Response.ErrorListener sanremoErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Clearing the timestamp makes the next loadSanremoBanner call send a request instead
            // of replaying cached state.
            MainActivity.lastSanremoBannerTime = null;

            try {
                Log.d(TAG, getActivity().getString(R.string.error_listener_msg) + " " +
                        error.getMessage() + "; Error Count " + errorCount);

                // Retries only when the message contains an IOException. With the <= 3 test,
                // counts 0 to 3 each trigger a retry, so a run of failures gives at most four
                // extra requests: 0→1, 1→2, 2→3, 3→4, and at 4 it stops. A null message makes
                // contains throw NullPointerException, which is caught below.
                if (error.getMessage().contains("java.io.IOException") && errorCount <=3)
                {
                    errorCount++;

                    // Passes true to skip the cache check, although the cleared timestamp would
                    // already force a request.
                    loadSanremoBanner(true);
                }
            }
            catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };


    /**
     * HomeFragment Construct
     */
    public HomeFragment()
    {
        //Empty public construct
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance()
    {
        // Takes no arguments and sets no Bundle on the fragment.
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    private void loadFeaturedArtists(Boolean isRequest)
    {
        // uptimeMillis does not advance while the device is in deep sleep, so the cache age counts
        // only the time the device was awake.
        long currtime = SystemClock.uptimeMillis();

        // Binds from the cache only when the list has entries, the call is not forced, and the
        // last request went out at most ChartFragment.CACHE_DURATION_MS ago. In every other case,
        // including an empty list, it requests again.
        if (!featuredArtists.isEmpty() && !isRequest && MainActivity.lastFeaturedArtistsTime != null &&
                (currtime <= MainActivity.lastFeaturedArtistsTime + ChartFragment.CACHE_DURATION_MS))
            bindFeaturedArtists();
        else
        {
            // The timestamp is set when the request goes out, not when it succeeds. If the request
            // fails while older entries are cached, those entries are reused until the window
            // passes.
            MainActivity.lastFeaturedArtistsTime = currtime;

            String weeklyUrl = ApiUrls.featuredArtistsUrl();
            Log.d(TAG, "volleyGetFeaturedArtists GetUrl " + weeklyUrl);

            ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(weeklyUrl, featuredArtistsListener, errorListener);
        }
    }

    private void loadFirstPlays(Boolean isRequest)
    {
        long currtime = SystemClock.uptimeMillis();

        // Same freshness rule as loadFeaturedArtists, with its own timestamp on MainActivity.
        if (!(firstPlays.isEmpty()) && !isRequest && MainActivity.lastFirstPlaysTime != null &&
                (currtime <= MainActivity.lastFirstPlaysTime + ChartFragment.CACHE_DURATION_MS))
            bindFirstPlays();
        else
        {
            MainActivity.lastFirstPlaysTime = currtime;

            String weeklyUrl = ApiUrls.firstPlaysUrl();
            Log.d(TAG, "volleyGetFirstPlay GetUrl " + weeklyUrl);

            ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(weeklyUrl, firstPlaysListener, errorListener);
        }
    }

    /**
     * Fills three fixed tiles from indexes 0 to 2, so the list must hold at least three artists;
     * any entries beyond the third are ignored. fit() scales each photo to its button's measured
     * size, and image_error serves both as the loading placeholder and as the failure image.
     */
    private void bindFeaturedArtists()
    {
        //Cover 1
        RequestCreator imgRequest = Picasso.with(getContext()).load(featuredArtists.get(0).photoUrl);
        imgRequest.fit();
        imgRequest.placeholder(R.drawable.image_error);
        imgRequest.error(R.drawable.image_error);
        imgRequest.into(featuredArtistButton1);

        featuredArtistTitle1.setText(featuredArtists.get(0).artistName);

        //Cover 2
        imgRequest = Picasso.with(getContext()).load(featuredArtists.get(1).photoUrl);
        imgRequest.fit();
        imgRequest.placeholder(R.drawable.image_error);
        imgRequest.error(R.drawable.image_error);
        imgRequest.into(featuredArtistButton2);

        featuredArtistTitle2.setText(featuredArtists.get(1).artistName);

        //Cover 3
        imgRequest = Picasso.with(getContext()).load(featuredArtists.get(2).photoUrl);
        imgRequest.fit();
        imgRequest.placeholder(R.drawable.image_error);
        imgRequest.error(R.drawable.image_error);
        imgRequest.into(featuredArtistButton3);

        featuredArtistTitle3.setText(featuredArtists.get(2).artistName);
    }

    private void bindFirstPlays()
    {
        //Cover 1
        RequestCreator imgRequest = Picasso.with(getContext()).load(firstPlays.get(0).coverUrl.replaceFirst("http://", "https://"));
        imgRequest.fit();
        imgRequest.placeholder(R.drawable.image_error);
        imgRequest.error(R.drawable.image_error);
        imgRequest.into(firstPlayButton1);

        firstPlayTitle1.setText(firstPlays.get(0).artistName);

        //Cover 2
        imgRequest = Picasso.with(getContext()).load(firstPlays.get(1).coverUrl.replaceFirst("http://", "https://"));
        imgRequest.fit();
        imgRequest.placeholder(R.drawable.image_error);
        imgRequest.error(R.drawable.image_error);
        imgRequest.into(firstPlayButton2);

        firstPlayTitle2.setText(firstPlays.get(1).artistName);

        //Cover 3
        imgRequest = Picasso.with(getContext()).load(firstPlays.get(2).coverUrl.replaceFirst("http://", "https://"));
        imgRequest.fit();
        imgRequest.placeholder(R.drawable.image_error);
        imgRequest.error(R.drawable.image_error);
        imgRequest.into(firstPlayButton3);

        firstPlayTitle3.setText(firstPlays.get(2).artistName);
    }

    /**
     * Both refresh methods pass false, which lets the cache decide whether a request is sent.
     */
    private void refreshFeaturedArtists()
    {
        loadFeaturedArtists(false);
    }

    private void refreshFirstPlays()
    {
        loadFirstPlays(false);
    }

    @Override
    public void onDetach()
    {
        // Drops the host reference taken in onAttach.
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume()
    {
        // Runs on every resume and sets the width to the device's smallest screen width converted
        // from dp to pixels, so both banners match the short side of the screen in either
        // orientation.
        super.onResume();

        //Set dynamic width for the banner image views
        homeBannerView.getLayoutParams().width = com.wdullaer.materialdatetimepicker.Utils.dpToPx(getResources().getConfiguration().smallestScreenWidthDp, getResources());
        sanremoBannerView.getLayoutParams().width = com.wdullaer.materialdatetimepicker.Utils.dpToPx(getResources().getConfiguration().smallestScreenWidthDp, getResources());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Left false so every section started here takes the cached path when its data is still
        // fresh.
        Boolean isRequest = false;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        //Initialize Widgets
        homeBannerView = rootView.findViewById(R.id.home_banner);
        homeBannerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty or absent link makes the tap do nothing. Uri.parse accepts any string,
                // and startActivity throws if no app handles the intent.
                if (MainActivity.cachedBannerLink != null && !MainActivity.cachedBannerLink.equals(""))
                {
                    //Open Url
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(MainActivity.cachedBannerLink)));
                }
            }
        });
        sanremoBannerView = rootView.findViewById(R.id.sanremo_banner);
        sanremoBannerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Relies on listener having been set in onAttach.
                listener.onFragmentRequested(SanremoFragment.newInstance(), 2);
            }
        });
        weekChartsTitle = rootView.findViewById(R.id.weekcharts_title_textview);
        weekChartsDate = rootView.findViewById(R.id.weekcharts_date_textview);
        firstPlayButton1 = rootView.findViewById(R.id.first_play_imageButton1);
        firstPlayButton2 = rootView.findViewById(R.id.first_play_imageButton2);
        firstPlayButton3 = rootView.findViewById(R.id.first_play_imageButton3);
        firstPlayTitle1 = rootView.findViewById(R.id.first_play_textview1);
        firstPlayTitle2 = rootView.findViewById(R.id.first_play_textview2);
        firstPlayTitle3 = rootView.findViewById(R.id.first_play_textview3);
        featuredArtistButton1 = rootView.findViewById(R.id.featured_artist_imageButton1);
        featuredArtistButton2 = rootView.findViewById(R.id.featured_artist_imageButton2);
        featuredArtistButton3 = rootView.findViewById(R.id.featured_artist_imageButton3);
        featuredArtistTitle1 = rootView.findViewById(R.id.featured_artist_textview1);
        featuredArtistTitle2 = rootView.findViewById(R.id.featured_artist_textview2);
        featuredArtistTitle3 = rootView.findViewById(R.id.featured_artist_textview3);

        //Get Week Charts Date
        weekChartsTitle.setText(getResources().getString(R.string.airplay_week_charts_title, getString(R.string.title_genre_radio)));
        // Expects at least three strings, used in order as the three format arguments of the date
        // text.
        String[] weekChartsDates = ((MainActivity) Objects.requireNonNull(getActivity())).getChartWeekDates();
        weekChartsDate.setText(getResources().getString(R.string.airplay_week_charts_content,
                weekChartsDates[0], weekChartsDates[1], weekChartsDates[2]));

        // Add the week charts fragment
        ChartFragment chartWeek = ChartFragment.newInstance(ChartFragment.ChartType.WEEKCHARTS, chartLimit, isRequest, null);

        // The child fragment manager ties the chart to this fragment's lifecycle, and replace
        // leaves a single chart in the anchor each time the view is recreated.
        android.support.v4.app.FragmentTransaction mFragmentTransaction = getChildFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.home_anchor_point, chartWeek);
        mFragmentTransaction.commit();

        //Load Sanremo Banner
        loadSanremoBanner(isRequest);

        //Load Banner Image
        if (MainActivity.cachedBannerUrl != null && !MainActivity.cachedBannerUrl.equals("") &&
                MainActivity.cachedBannerLink != null && !MainActivity.cachedBannerLink.equals(""))
        {
            //Load the cached banner image
            RequestCreator imageRequest = Picasso.with(getContext()).load(MainActivity.cachedBannerUrl);
            imageRequest.error(R.drawable.image_error_grey);
            imageRequest.into(homeBannerView);
        }
        else
            ((MainActivity) getActivity()).loadBannerForced(bannerListener, errorListener);

        final ScrollView scrollView = rootView.findViewById(R.id.home_scrollView);
        // MainActivity.started is cleared here, so the scroll to the top runs only on the first
        // view creation after the flag was set. post defers the scroll until after layout, when
        // fullScroll has content to measure.
        if (scrollView != null && MainActivity.started)
        {
            MainActivity.started = false;

            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }

        // Started after the banner loads; both rely on the row views found above.
        refreshFeaturedArtists();
        refreshFirstPlays();

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Throws for a host that does not implement the interface, so listener is non-null from
        // attach until detach.
        if (context instanceof OnFragmentInteractionListener)
            listener = (OnFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement EarOneInterface");
    }

    /**
     * Public, and also called from the error listener with true for retries.
     */
    public void loadSanremoBanner(Boolean isRequest) {
        long currtime = SystemClock.uptimeMillis();

        // Requests when no banner URL is cached, when forced, after an error cleared the
        // timestamp, or more than BANNER_CACHE_MILLIS (5 minutes) after the last request. Otherwise
        // it shows the cached state.
        if (sanremoBannerUrl == null || isRequest || MainActivity.lastSanremoBannerTime == null ||
                (currtime > MainActivity.lastSanremoBannerTime + AppConstants.BANNER_CACHE_MILLIS))
        {
            // As with the lists, the timestamp is taken at send time; the error listener clears it
            // again on failure.
            MainActivity.lastSanremoBannerTime = currtime;

            final String songUrl = ApiUrls.sanremoBannerUrl();
            Log.d(TAG, "banner " + songUrl);

            ((MainActivity) Objects.requireNonNull(getActivity())).sendRequest(songUrl,
                    sanremoListener, sanremoErrorListener);
        }
        else
        {
            Log.d(TAG, "volleySanremoBannerUrl: from cache, visible: " + sanremoVisible);

            // Replays the state stored by sanremoListener without a network call.
            sanremoBannerView.setVisibility(sanremoVisible ? View.VISIBLE : View.GONE);
            if (sanremoVisible)
                Picasso.with(getContext()).load(sanremoBannerUrl).into(sanremoBannerView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }
}
