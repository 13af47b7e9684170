package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.UserLogin;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Il fragment con i dettagli della classifica scelta.
 */
public class MusicChartsDetailsFragment extends android.support.v4.app.Fragment {

    /**
     * Il TAG identificatore di classe utilizzato per il logging.
     */
    public static final String TAG = MusicChartsDetailsFragment.class.getSimpleName();
    /**
     * Dimensione della pagina in numero di elementi, small.
     */
    private final static Integer SMALL_PAGE_SIZE = 20;
    /**
     * Dimensione della pagina in numero di elementi, large.
     */
    private final static Integer LARGE_PAGE_SIZE = 100;
    /**
     * Le informazioni ottenute sull'account dell'utente.
     */
    private UserLogin accessInfo;
    /**
     * Il tipo di classifica richiesto.
     */
    private String chartType;
    /**
     * Il testview che spiega a che livello di dettaglio si accede alla classifica.
     */
    AppCompatTextView accessMsgView;
    /**
     * Il gestore del risultato di login.
     */
    private Response.Listener<JSONObject> accessResponseListener = new Response.Listener<JSONObject>() {

        // Every response ends in exactly one showChartsFragment call from the finally block,
        // whether parsing succeeds, fails with a caught exception, or throws something uncaught.
        @Override
        public void onResponse(JSONObject response) {

            // The small size is the default, so every path other than a successful login loads the
            // 20-item list. Only a true success flag raises it to 100.
            Integer listSize = SMALL_PAGE_SIZE;

            try {
                // JSONException, IllegalArgumentException and NullPointerException from parsing or
                // from the view lookups below are caught, and they keep the small list.
                accessInfo = UserLogin.parse(response);

                // Se il login è riuscito si nasconde il messaggio e si richiede la lista completa.
                if (accessInfo.success) {
                    // Icona di login piena.
                    AppCompatImageButton loginButton = (AppCompatImageButton) getActivity().findViewById(R.id.login_imagebutton);
                    loginButton.setImageResource(R.drawable.ic_male_user_filled);
                    // The size is raised before the message view is hidden, so a failure on the
                    // next line would still leave it at the large value until the catch block
                    // resets it.
                    listSize = LARGE_PAGE_SIZE;
                    accessMsgView.setVisibility(View.GONE);
                }
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                Log.e(TAG, e.toString());
                // This reset matters when the exception comes after listSize was already raised to
                // the large size.
                listSize = SMALL_PAGE_SIZE;
            } finally {
                // Si prova a ottenere la lista della classifica (quella ristretta se si riceve un messaggio di errore).
                showChartsFragment(listSize);
            }
        }
    };
    /**
     * Il listener degli errori.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {

            // A NullPointerException while building the log text is caught, so the finally block
            // still loads the 20-item chart after any request error.
            try {
                String errorCallback = getActivity().getString(R.string.error_listener_msg);
                Log.d(TAG, errorCallback + " " + e.toString());
            } catch (NullPointerException ne) {
                Log.e(TAG, ne.toString());
            } finally {
                // In caso di errore si carica la classifica minimale.
                showChartsFragment(SMALL_PAGE_SIZE);
            }
        }
    };

    /**
     * Il set di parametri passati a questo fragment.
     *
     * @param type Il tipo di classifica.
     * @return Il nuovo MusicChartDetailsFragment.
     */
    public static MusicChartsDetailsFragment newInstance(String type) {

        MusicChartsDetailsFragment fragment = new MusicChartsDetailsFragment();
        android.os.Bundle args = new android.os.Bundle();
        // The "type" key must match the one read back in onCreate. A null type is stored as is and
        // later gives the radio title.
        args.putString("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Mostra il fragment con le classifiche.
     */
    private void showChartsFragment(Integer listSize) {

        // Transaction per il fragment.
        android.support.v4.app.FragmentTransaction chartsTransaction;

        // If the transaction throws IllegalStateException, it is only logged and no chart is
        // shown. Each call builds a new WEEKCHARTS fragment with the given size and the current
        // chartType, which may be null.
        try {
            // Nuovo fragment.
            ChartFragment chartFragment = ChartFragment.newInstance(
                    ChartFragment.ChartType.WEEKCHARTS, listSize, true, chartType);

            // Si crea la transaction.
            chartsTransaction = getChildFragmentManager().beginTransaction();

            // Si cambia il fragment.
            chartsTransaction.replace(R.id.music_charts_details_anchor_point, chartFragment);
            chartsTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Ottiene il titolo delle classifiche da il tipo di genere cliccato.
     * @param type Il tipo di genere.
     * @return Il titolo della classifica corrispondente.
     */
    private String getGenreTitle(String type) {

        // A null type gets the same radio title as any unrecognised value in the default branch.
        if (type == null) {
            return getString(R.string.title_genre_radio);
        }

        // These keys must match the type strings passed to newInstance. Matching is exact and
        // case-sensitive.
        switch (type) {
            case "italian":
                return getString(R.string.title_genre_italian);
            case "dance":
                return getString(R.string.title_genre_dance);
            case "generaltv":
                return getString(R.string.title_genre_generaltv);
            case "indie_radio":
                return getString(R.string.title_genre_indie_radio);
            case "indie_tv":
                return getString(R.string.title_genre_indie_tv);
            default:
                return getString(R.string.title_genre_radio);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Si nasconde la ricerca della toolbar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(com.xdevel.earoneclient.R.id.toolbar);
        Menu menu = toolbar.getMenu();
        MenuItem itemSearch = menu.findItem(com.xdevel.earoneclient.R.id.action_search);

        // Se l'elemento non é presente è superflua ogni altra operazione.
        if (itemSearch == null) {
            return;
        }

        // In caso contrario si deve nascondere la action view.
        itemSearch.setVisible(false);
        SearchView searchView = (SearchView) itemSearch.getActionView();

        // The view is collapsed, and the keyboard hidden, only when it is expanded.
        if (searchView != null && !searchView.isIconified()) {
            // Si collassa il menu.
            // Si scarica la tastiera se ancora presente.
            searchView.onActionViewCollapsed();
            InputMethodManager imm = (InputMethodManager)
                    Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onResume() {
        // This makes the search item visible again, undoing the hiding above. A missing toolbar or
        // item makes this a no-op.
        super.onResume();

        // Il menu.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(com.xdevel.earoneclient.R.id.toolbar);

        if (toolbar != null) {
            // Il menu.
            Menu menu = toolbar.getMenu();
            MenuItem itemSearch = menu.findItem(R.id.action_search);

            if (itemSearch != null) {
                // Si rende di nuovo visibile la action view.
                itemSearch.setVisible(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             android.os.Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_music_charts_details, container, false);
        accessMsgView = (AppCompatTextView) layout.findViewById(R.id.music_charts_details_access_msg_textview);
        // The access message starts visible and is hidden only by a successful login response.
        accessMsgView.setVisibility(View.VISIBLE);

        // Le date della settimana della classifica.
        String[] chartWeekDates = ((MainActivity) Objects.requireNonNull(getActivity())).getChartWeekDates();

        // Le view del titolo e della data.
        TextView titleTextView = (AppCompatTextView)
                layout.findViewById(R.id.music_charts_details_title_textview);
        // chartType is read in onCreate. Without arguments it is null, and the title falls back to
        // radio.
        TextView dateTextView = (AppCompatTextView)
                layout.findViewById(R.id.music_charts_details_date_textview);

        // Si impostano titolo e date.
        titleTextView.setText(getResources().getString(R.string.airplay_week_charts_title,
                getGenreTitle(chartType)));
        // getChartWeekDates must return at least three entries. With fewer, this throws
        // ArrayIndexOutOfBoundsException.
        dateTextView.setText(getResources().getString(R.string.airplay_week_charts_content, chartWeekDates[0],
                chartWeekDates[1],
                chartWeekDates[2]));

        // The chart normally appears only when one of the two listeners fires. On a
        // NullPointerException here, the small list is shown at once instead.
        try {
            // Si richiedono le informazioni sull'account.
            ((MainActivity) getActivity()).loadAccountInfo(accessResponseListener, errorListener);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
            // Si prova a ottenere la lista della classifica (quella ristretta in size se si riceve un messaggio di errore).
            showChartsFragment(SMALL_PAGE_SIZE);
        }

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnFragmentInteractionListener. Any other context makes attaching
        // throw RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            OnFragmentInteractionListener listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EarOneInterface");
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments chartType stays null.
            chartType = getArguments().getString("type");
        }
    }
}
