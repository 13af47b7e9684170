package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.RequestCreator;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.xdevel.earoneclient.R;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment per il menu delle news.
 */
public class NewsFragment extends android.support.v4.app.Fragment {

    /**
     * Il TAG identificatore di classe utilizzato per il logging.
     */
    private final static String TAG = NewsFragment.class.getSimpleName();

    /**
     * La view per l'immagine.
     */
    AppCompatImageView bannerView;
    /**
     * Il listener per il banner.
     */
    private Response.Listener<JSONObject> newsListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {

            try {
                JSONArray jsonArray = response.getJSONArray("items");
                // Only the first element of "items" is used. An empty array or a missing key
                // throws JSONException, and then no banner URL is stored.
                JSONObject jsonTop = jsonArray.getJSONObject(0);

                // Imposta l'url da richiedere e seguire cliccando sul banner.
                MainActivity.cachedBannerUrl = jsonTop.getString("url");
                // The URLs are kept in static fields, so later instances reuse them without a new
                // request. If "link" is missing, only the image URL is stored, and the check in
                // onCreateView will request again.
                MainActivity.cachedBannerLink = jsonTop.getString("link");
                RequestCreator request = Picasso.with(getContext()).
                        load(MainActivity.cachedBannerUrl);
                request.placeholder(R.drawable.image_error_grey);
                request.error(R.drawable.image_error_grey);
                request.into(bannerView);
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
        }
    };
    /**
     * On error this only logs. The banner stays empty, and clicks are ignored until a link is
     * stored.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {

            try {
                String errorCallback = getActivity().getString(R.string.error_listener_msg);
                Log.d(TAG, errorCallback + " " + e.toString());
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    };

    /**
     * Crea una nuova istanza di questo fragment.
     *
     * @return Il nuovo fragment.
     */
    public static NewsFragment newInstance() {

        NewsFragment fragment = new NewsFragment();

        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        bannerView = (AppCompatImageView) view.findViewById(R.id.news_banner);
        // Listener di click per il banner.
        bannerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Se non ancora impostata si ignora questa richiesta.
                if (MainActivity.cachedBannerLink != null && !MainActivity.cachedBannerLink.equals("")) {
                    // A click is ignored while no non-empty link has been stored.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.cachedBannerLink));
                    startActivity(intent);
                }
            }
        });

        // Se il banner è già in cache lo si carica, altrimenti lo si richiede.
        if (MainActivity.cachedBannerUrl != null && !MainActivity.cachedBannerUrl.equals("") &&
                MainActivity.cachedBannerLink != null && !MainActivity.cachedBannerLink.equals("")) {
            // The cache is used only when both the image URL and the link are non-empty. Otherwise
            // the banner is requested again.
            RequestCreator request = Picasso.with(getContext()).load(MainActivity.cachedBannerUrl);
            request.placeholder(R.drawable.image_error_grey);
            request.error(R.drawable.image_error_grey);
            request.into(bannerView);
        } else {
            // Richiesta del banner.
            ((MainActivity) Objects.requireNonNull(getActivity())).loadBannerForced(newsListener, errorListener);
        }

        // Nuovo fragment.
        ChartFragment chartFragment = ChartFragment.newInstance(ChartFragment.ChartType.NEWS);

        // Transaction dei fragment.
        android.support.v4.app.FragmentTransaction chartsTransaction;

        // Si crea la transaction.
        chartsTransaction = getChildFragmentManager().beginTransaction();

        // Si inserisce il fragment e si esegue la transaction.
        chartsTransaction.replace(R.id.news_anchor_point, chartFragment);
        // A new NEWS chart fragment is placed in the anchor every time this view is created.
        chartsTransaction.commit();

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // imposta dinamicamente la grandezza del banner.
        int width = com.wdullaer.materialdatetimepicker.Utils.dpToPx(getResources().getConfiguration().smallestScreenWidthDp, getResources());
        // Si rende la dimensione di questo banner adattiva e se possibile ampia.
        ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
        // The width derives from smallestScreenWidthDp, which does not change with orientation, so
        // the banner keeps the same width after rotation.
        layoutParams.width = width;
    }
}
