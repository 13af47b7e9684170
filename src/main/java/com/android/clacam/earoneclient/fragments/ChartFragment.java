package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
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
import android.widget.Toast;

import com.android.clacam.earoneclient.MainActivity;
import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.adapter.ChartAdapter;
import com.android.clacam.earoneclient.adapter.LineDividerDecoration;
import com.android.clacam.earoneclient.adapter.NewsAdapter;
import com.android.clacam.earoneclient.adapter.RealtimeAdapter;
import com.android.clacam.earoneclient.adapter.SanremoTrendAdapter;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.clacam.earoneclient.model.ChartRecord;
import com.android.clacam.earoneclient.model.News;
import com.android.clacam.earoneclient.model.RealTimeRecord;
import com.android.clacam.earoneclient.model.Song;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Componente di ricerca dei brani, suddivisi in Weekcharts, Showcase,
 * Radiodate, News, Realtime, Sanremo Trend e Sanremo Trend New.
 * Richiama dei modelli di Adapter specifici per ogni categoria.
 */
public class ChartFragment extends android.support.v4.app.Fragment {

    private static final String TAG = ChartFragment.class.getSimpleName(); // TAG per i log
    public static final Integer REFRESH_TIMEOUT = 7000;
    public static final Integer DEFAULT_COLUMN_COUNT = 1;

    /**
     * These lists are static, so their contents outlive the fragment and are shared by every
     * instance that shows the same chart type. That is what lets the cache checks skip a request
     * after the view is rebuilt.
     */
    private static ArrayList<Song> showcaseItems = new ArrayList<>();
    private static ArrayList<Song> radiodateItems = new ArrayList<>();
    private static ArrayList<News> newsItems = new ArrayList<>();
    private static ArrayList<RealTimeRecord> realtimeItems = new ArrayList<>();
    private static ArrayList<ChartRecord> sanremoItems = new ArrayList<>();
    private static ArrayList<ChartRecord> sanremoNewItems = new ArrayList<>();

    private static final Boolean FORCE_REFRESH = true;
    /**
     * 60 * 1000 = 60000 ms, so cached lists are reused for one minute after the last request.
     */
    public static long CACHE_DURATION_MS = 60 * 1000L; // Durata cache ricerche

    public enum ChartType {WEEKCHARTS, SHOWCASE, RADIODATE, NEWS, REALTIME, SANREMO, SANREMO_NEW}

    private ChartType chartType = ChartType.WEEKCHARTS;
    private Integer limit = 0;
    private Boolean scrollable = true;
    private String genre = null;
    private int columnCount = 1;
    private OnFragmentInteractionListener listener;
    private Toolbar toolbar;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private RecyclerView recyclerView;
    private AppCompatTextView radiodateTextView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private android.support.v7.widget.RecyclerView.Adapter adapter;
    private ArrayList<Song> weekChartsItems = new ArrayList<>();

    /**
     * ResponseListener: gestione della risposta in formato JSON
     * ad una richiesta GET.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            // Gestione della cache da visualizzare in base al tipo di brano
            switch (chartType) {
                case WEEKCHARTS:
                    try {
                        // The list is cleared and refilled in place, never replaced, because the
                        // adapter built in the view setup holds this same list object.
                        weekChartsItems.clear();
                        weekChartsItems.addAll(Song.parseList(json));
                        if (adapter instanceof ChartAdapter) {
                            ((ChartAdapter)adapter).setItems(weekChartsItems);
                        }
                    } catch (JSONException e) {
                        // On a parse error the list has already been cleared, so the adapter shows
                        // an empty list rather than stale items.
                        Log.e(TAG, e.toString());
                    }
                    break;
                case SHOWCASE:
                    try {
                        showcaseItems.clear();
                        showcaseItems.addAll(Song.parseList(json));
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case RADIODATE:
                    try {
                        radiodateItems.clear();
                        radiodateItems.addAll(Song.parseList(json));
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case NEWS:
                    try {
                        newsItems.clear();
                        newsItems.addAll(News.parseList(json));
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case REALTIME:
                    try {
                        realtimeItems.clear();
                        realtimeItems.addAll(RealTimeRecord.parseList(json));
                        if (adapter instanceof RealtimeAdapter) {
                            ((RealtimeAdapter)adapter).setItems(realtimeItems);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case SANREMO:
                    try {
                        sanremoItems.clear();
                        sanremoItems.addAll(ChartRecord.parseList(json));
                        // The start date must yield at least two entries, because both dates[0]
                        // and dates[1] are read. The results are written into views owned by
                        // MusicChartsDetailsFragment2, not into this fragment's layout.
                        String dates[] = MusicChartsDetailsFragment2.encodeDates(ChartRecord.getStartDate(json));

                        MusicChartsDetailsFragment2.dateTextView.setText(getResources().getString(R.string.sanremo_week_charts_content, dates[0], dates[1]));
                        MusicChartsDetailsFragment2.exhibitionDayTextView.setText(ChartRecord.getExtraInfo(json));

                        if(adapter instanceof SanremoTrendAdapter) {
                            ((SanremoTrendAdapter)adapter).setItems(sanremoItems);
                        }
                    } catch (JSONException | IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case SANREMO_NEW:
                    try {
                        sanremoNewItems.clear();
                        sanremoNewItems.addAll(ChartRecord.parseList(json));
                        String dates[] = MusicChartsDetailsFragment2.encodeDates(ChartRecord.getStartDate(json));

                        MusicChartsDetailsFragment2.dateTextView.setText(getResources().getString(R.string.sanremo_week_charts_content, dates[0], dates[1]));
                        MusicChartsDetailsFragment2.exhibitionDayTextView.setText(ChartRecord.getExtraInfo(json));

                        if(adapter instanceof SanremoTrendAdapter) {
                            ((SanremoTrendAdapter)adapter).setItems(sanremoNewItems);
                        }
                    } catch (JSONException | IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
            }

            // A NullPointerException here, for example from a missing adapter or recycler view, is
            // only logged. The finally block still stops the refresh spinner on every path.
            try {
                // Aggiorna la lista e la blocca se lo scroll non e' abilitato
                adapter.notifyDataSetChanged();
                // Scrolling is frozen only after data has arrived, so a non-scrollable list still
                // receives its first items.
                if (!scrollable) {
                    recyclerView.setLayoutFrozen(true);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };

    /**
     * ErrorListener: gestione dell'errore della risposta in formato JSON
     * ad una richiesta GET.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {

                    Log.d(TAG, getActivity().getString(R.string.error_listener_msg) + " " + error.toString());

                    // The message is compared in lower case on both sides, so the match ignores
                    // case. Only a host-resolution failure shows a toast; other errors are only
                    // logged.
                    if (error.toString().toLowerCase().contains("Unable to resolve host".toLowerCase())) {

                        Toast.makeText(getActivity(), getActivity().getString(R.string.no_connection_error_msg), Toast.LENGTH_LONG).show();

                    }

            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } finally {
                // The spinner is stopped whether or not the error handling itself threw.
                hideRefreshing();
            }
        }
    };

    /**
     * Costruttore default del fragment.
     */
    public ChartFragment() {}

    /**
     * Instanza il fragment.
     * @param chart tipo di brano
     * @return gestore del brano
     */
    public static ChartFragment newInstance(ChartType chart) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        // Only chart type and scrolling are stored. limit, genre and column-count are absent, so
        // reading them back yields 0 or null.
        args.putSerializable("chartType", chart);
        args.putBoolean("scrollable", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Instanza il fragment.
     * @param chart tipo di brano
     * @param limit numero massimo di risultati nella ricerca
     * @param allowScroll abilita lo scroll nella lista degli elementi
     * @return gestore del brano
     */
    public static ChartFragment newInstance(ChartType chart, Integer limit, Boolean allowScroll, String genre) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        args.putSerializable("chartType", chart);
        // limit is unboxed here, so a null limit throws before the fragment is created.
        args.putInt("limit", limit);
        args.putBoolean("scrollable", allowScroll);
        args.putString("genre", genre);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Caricamento delle ultime notizie.
     * @param forceRefresh abilita il refresh forzato dell'applicazione
     *                     altrimenti la velocizza tramite cache
     */
    private void loadNews(Boolean forceRefresh) {

        // Uptime is a monotonic clock, so a wall-clock change cannot make the cache look fresh or
        // expired. It restarts at boot, while the stored timestamps live only as long as the
        // process.
        final long thisTime = SystemClock.uptimeMillis();

        // Se la cache e' in uso,
        // si ottiene un cache hit solo se la lista non e' vuota,
        // non e' stato richiesto un refresh forzato e il precedente
        // aggiornamento e' piu' recente della cache duration
        if (!newsItems.isEmpty() && !forceRefresh && MainActivity.lastNewsTime != null
                && thisTime <= (MainActivity.lastNewsTime + CACHE_DURATION_MS)) {
            return;
        }

        // The timestamp is stored before the request is sent. A request that later fails still
        // counts as the last load for the next minute, if the list already has items.
        MainActivity.lastNewsTime = thisTime;

        String getUrl = ApiUrls.getNewsUrl();

        Log.d(TAG, "volleyGetNews GetUrl " + getUrl);

        // The spinner is shown only when there is nothing cached to display. A refresh with items
        // already on screen shows no spinner from this method.
        if(newsItems.isEmpty())
            swipeRefreshLayout.setRefreshing(true);

        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(getUrl, responseListener, errorListener);

    }

    /**
     * Caricamento degli ultimi brani trasmessi in radio.
     * @param forceRefresh abilita il refresh forzato dell'applicazione
     *                     altrimenti la velocizza tramite cache
     */
    private void loadRadiodate(Boolean forceRefresh) {

        final long thisTime = SystemClock.uptimeMillis();

        // Se la cache e' in uso,
        // si ottiene un cache hit solo se la lista non e' vuota,
        // non e' stato richiesto un refresh forzato e il precedente
        // aggiornamento e' piu' recente della cache duration
        if (!radiodateItems.isEmpty() && !forceRefresh && MainActivity.lastRadiodateTime != null
                && thisTime <= (MainActivity.lastRadiodateTime + CACHE_DURATION_MS)) {
            return;
        }

        MainActivity.lastRadiodateTime = thisTime;

        String getUrl = ApiUrls.getRadiodateUrl();

        Log.d(TAG, "volleyGetRadiodate GetUrl " + getUrl);

        if(radiodateItems.isEmpty())
            swipeRefreshLayout.setRefreshing(true);

        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(getUrl, responseListener, errorListener);

    }

    /**
     * Caricamento della classifica in tempo reale.
     * @param forceRefresh abilita il refresh forzato dell'applicazione
     *                     altrimenti la velocizza tramite cache
     */
    private void loadRealtime(Boolean forceRefresh) {

        final long thisTime = SystemClock.uptimeMillis();

        // Se la cache e' in uso,
        // si ottiene un cache hit solo se la lista non e' vuota,
        // non e' stato richiesto un refresh forzato e il precedente
        // aggiornamento e' piu' recente della cache duration
        if (!realtimeItems.isEmpty() && !forceRefresh && MainActivity.lastRealtimeTime != null
                && thisTime <= (MainActivity.lastRealtimeTime + CACHE_DURATION_MS)) {
            return;
        }

        MainActivity.lastRealtimeTime = thisTime;

        String getUrl = ApiUrls.getRealtimeUrl();

        Log.d(TAG, "volleyGetRealtime GetUrl " + getUrl);

        if(realtimeItems.isEmpty())
            swipeRefreshLayout.setRefreshing(true);

        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(getUrl, responseListener, errorListener);

    }

    /**
     * Caricamento dei brani ai primi posti della classifica
     * del Festival di Sanremo.
     * @param forceRefresh abilita il refresh forzato dell'applicazione
     *                     altrimenti la velocizza tramite cache
     */
    private void loadSanremo(Boolean forceRefresh) {

        final long thisTime = SystemClock.uptimeMillis();

        // Se la cache e' in uso,
        // si ottiene un cache hit solo se la lista non e' vuota,
        // non e' stato richiesto un refresh forzato e il precedente
        // aggiornamento e' piu' recente della cache duration
        if (!sanremoItems.isEmpty() && !forceRefresh && MainActivity.lastSanremoTime != null
                && thisTime <= (MainActivity.lastSanremoTime + CACHE_DURATION_MS)) {
            return;
        }

        MainActivity.lastSanremoTime = thisTime;

        String getUrl = ApiUrls.getSanremoUrl();

        Log.d(TAG, "volleyGetSanremo GetUrl " + getUrl);

        if(sanremoItems.isEmpty())
            swipeRefreshLayout.setRefreshing(true);

        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(getUrl, responseListener, errorListener);

    }

    /**
     * Caricamento dei brani in gara al Festival di Sanremo.
     * @param forceRefresh abilita il refresh forzato dell'applicazione
     *                     altrimenti la velocizza tramite cache
     */
    private void loadSanremoNew(Boolean forceRefresh) {
        final long thisTime = SystemClock.uptimeMillis();

        // Same cache rule as the other loaders, using its own timestamp in MainActivity.
        if (!sanremoNewItems.isEmpty() && !forceRefresh && MainActivity.lastSanremoNewTime != null && thisTime <= (MainActivity.lastSanremoNewTime + CACHE_DURATION_MS)) {
            return;
        }

        MainActivity.lastSanremoNewTime = thisTime;

        String getUrl = ApiUrls.getSanremoNewUrl();
        Log.d(TAG, "volleyGetSanremoNew GetUrl " + getUrl);
        if(sanremoNewItems.isEmpty())
            swipeRefreshLayout.setRefreshing(true);
        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(getUrl, responseListener, errorListener);
    }

    /**
     * Caricamento dei brani presenti in vetrina.
     * @param forceRefresh abilita il refresh forzato dell'applicazione
     *                     altrimenti la velocizza tramite cache
     */
    private void loadShowcase(Boolean forceRefresh) {

        final long thisTime = SystemClock.uptimeMillis();

        // Se la cache e' in uso,
        // si ottiene un cache hit solo se la lista non e' vuota,
        // non e' stato richiesto un refresh forzato e il precedente
        // aggiornamento e' piu' recente della cache duration
        if (!showcaseItems.isEmpty() && !forceRefresh && MainActivity.lastShowcaseTime != null
                && thisTime <= (MainActivity.lastShowcaseTime + CACHE_DURATION_MS)) {
            return;
        }

        MainActivity.lastShowcaseTime = thisTime;

        String getUrl = ApiUrls.getShowcaseUrl();

        Log.d(TAG, "volleyGetShowcase GetUrl " + getUrl);

        if(showcaseItems.isEmpty())
            swipeRefreshLayout.setRefreshing(true);

        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(getUrl, responseListener, errorListener);

    }

    /**
     * Caricamento delle classifiche settimanali.
     * @param forceRefresh non utilizzato: le classifiche settimanali
     *                     vengono sempre ricaricate
     */
    private void loadWeekCharts(Boolean forceRefresh) {

        // Weekly charts have no cache check: every call sends a request, whatever forceRefresh
        // holds.
        if (weekChartsItems.isEmpty())
            swipeRefreshLayout.setRefreshing(true);

        // genre and limit come from the arguments. Instances built with the one-argument factory
        // pass limit 0 and genre null.
        String getUrl = ApiUrls.getWeekChartsUrl(genre, limit);

        Log.d(TAG, "volleyGetWeekCharts GetUrl " + getUrl);

        ((MainActivity)Objects.requireNonNull(getActivity())).sendRequest(getUrl, responseListener, errorListener);

    }

    /**
     * Impostazione della barra di ricerca.
     */
    private void setupSearchView() {
        toolbar = getActivity().findViewById(R.id.toolbar);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);

        // With no search item in the toolbar menu, or no action view on it, no listener is
        // attached.
        if (searchMenuItem != null) {

            searchView = (SearchView)searchMenuItem.getActionView();

            if (searchView != null) {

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

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {

                        // The query is passed to the adapter's filter. The false return value is
                        // kept unchanged.
                        if (adapter instanceof RealtimeAdapter)
                            ((RealtimeAdapter)adapter).filter(query);
                        else if (adapter instanceof ChartAdapter)
                            ((ChartAdapter)adapter).filter(query);
                        else if (adapter instanceof SanremoTrendAdapter)
                            ((SanremoTrendAdapter)adapter).filter(query);

                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        return false;
                    }
                });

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
    }

    /**
     * Arresta il refresh della lista, al termine
     * della ricerca dei risultati.
     */
    private void hideRefreshing() {
        // A null layout, for example when a response arrives before the view exists, is skipped.
        if (swipeRefreshLayout != null)
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
    }

    /**
     * Cache delle ultime notizie.
     */
    private void loadNewsCached() {
        loadNews(false);
    }

    /**
     * Cache degli ultimi brani trasmessi in radio.
     */
    private void loadRadiodateCached() {
        loadRadiodate(false);
    }

    /**
     * Cache della classifica in tempo reale.
     */
    private void loadRealtimeCached() {
        loadRealtime(false);
    }

    /**
     * Cache dei brani ai primi posti della classifica
     * del Festival di Sanremo.
     */
    private void loadSanremoCached() {
        loadSanremo(false);
    }

    /**
     * Cache dei brani in gara al Festival di Sanremo.
     */
    private void loadSanremoNewCached() {
        loadSanremoNew(false);
    }

    /**
     * Caricamento dei brani presenti in vetrina.
     */
    private void loadShowcaseCached()  {
        loadShowcase(false);
    }

    /**
     * Caricamento delle classifiche settimanali.
     */
    private void loadWeekChartsCached() {
        // The false value has no effect, because loadWeekCharts ignores it.
        loadWeekCharts(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped here, and adapters created later receive whatever value the
        // field holds at that time.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inizializza la view nel fragment
        View view = inflater.inflate(R.layout.fragment_week_charts_list, container, false);

        // Imposta il layout manager
        Context context = view.getContext();

        final LinearLayoutManager layoutManager;

        // A column count of 0 or 1 gives a single-column list. Neither factory stores
        // "column-count", so columnCount is read back as 0 and the linear layout is used.
        if (columnCount <= 1)
            layoutManager = new LinearLayoutManager(context);
        else
            layoutManager = new GridLayoutManager(context, columnCount);

        // Ottiene le view
        recyclerView = view.findViewById(R.id.rv_weekchartslist);
        radiodateTextView = view.findViewById(R.id.weekcharts_radiodate_textview);
        swipeRefreshLayout = view.findViewById(R.id.weekcharts_swipe_refresh_layout);

        // Aggiornamento a scrollamento della lista
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                switch (chartType) {
                    case WEEKCHARTS:
                        // A pull-to-refresh always bypasses the cache for the current chart type.
                        loadWeekCharts(FORCE_REFRESH);
                        break;
                    case SHOWCASE:
                        loadShowcase(FORCE_REFRESH);
                        break;
                    case RADIODATE:
                        loadRadiodate(FORCE_REFRESH);
                        break;
                    case NEWS:
                        loadNews(FORCE_REFRESH);
                        break;
                    case REALTIME:
                        loadRealtime(FORCE_REFRESH);
                        break;
                    case SANREMO:
                        loadSanremo(FORCE_REFRESH);
                        break;
                    case SANREMO_NEW:
                        loadSanremoNew(FORCE_REFRESH);
                        break;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Se e' richiesta una visualizzazione tipo radioData
        if (chartType == ChartType.RADIODATE) {
            radiodateTextView.setVisibility(View.VISIBLE);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The position from the layout manager indexes the shared radiodateItems list,
                    // so it must stay within that list's size. An item without showcaseDate leaves
                    // the previous text in place.
                    int pos = layoutManager.findFirstVisibleItemPosition();
                    Song song = radiodateItems.get(pos);
                    if (song.showcaseDate != null)
                        radiodateTextView.setText(ChartAdapter.formatRadioDate(song.showcaseDate));
                }
            });
        }

        // Delay per impostare l'adapter del recyclerView
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                recyclerView.setAdapter(adapter);

            }
        }, 250);

        recyclerView.addItemDecoration(new LineDividerDecoration());

        Log.d(TAG, "charttype " + chartType);

        // Verifica del tipo di chart
        switch (chartType) {
            case WEEKCHARTS:
                loadWeekChartsCached();
                this.adapter = new ChartAdapter(weekChartsItems, chartType, listener);
                break;
            case SHOWCASE:
                loadShowcaseCached();
                this.adapter = new ChartAdapter(showcaseItems, chartType, listener);
                break;
            case RADIODATE:
                loadRadiodateCached();
                adapter = new ChartAdapter(radiodateItems, chartType, listener);
                break;
            case NEWS:
                loadNewsCached();
                adapter = new NewsAdapter(newsItems, listener);
                break;
            case REALTIME:
                loadRealtimeCached();
                adapter = new RealtimeAdapter(realtimeItems, listener);
                break;
            case SANREMO:
                loadSanremoCached();
                adapter = new SanremoTrendAdapter(sanremoItems, listener);
                break;
            case SANREMO_NEW:
                loadSanremoNewCached();
                adapter = new SanremoTrendAdapter(sanremoNewItems, listener);
                break;
            default:
                return view;
        }

        // Only these three adapters have a filter, so the news list gets no search handling.
        if (adapter instanceof RealtimeAdapter || adapter instanceof ChartAdapter || adapter instanceof SanremoTrendAdapter)
            setupSearchView();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener; otherwise attaching fails
        // with this exception.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement EarOneInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the field defaults stay in place: WEEKCHARTS, limit 0, scrollable
        // true, no genre, one column.
        if (getArguments() != null) {
            // The stored value is cast back to ChartType, so it must have been stored as a
            // ChartType. A null value would make the switches on chartType throw.
            chartType = (ChartType)getArguments().getSerializable("chartType");
            limit = getArguments().getInt("limit");
            scrollable = getArguments().getBoolean("scrollable");
            genre = getArguments().getString("genre");
            columnCount = getArguments().getInt("column-count");
        }
    }
}
