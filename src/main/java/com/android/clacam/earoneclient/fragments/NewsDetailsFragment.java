package com.android.clacam.earoneclient.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.News;
import com.xdevel.earoneclient.R;
import com.squareup.picasso.Picasso;

/**
 * Fragment con i dettagli di una notizia.
 */
public class NewsDetailsFragment extends android.support.v4.app.Fragment {

    /**
     * Il parametro della notizia.
     * @see News
     */
    private News newsItem;

    /**
     * Il set di parametri passati a questo fragment.
     * @param news La notizia.
     * @return Il nuovo NewsDetailsFragment.
     */
    public static NewsDetailsFragment newInstance(News news) {

        NewsDetailsFragment fragment = new NewsDetailsFragment();
        Bundle args = new Bundle();
        // News must be Serializable, and the "news" key must match the one read in onCreate.
        args.putSerializable("news", news);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Condivide la notizia.
     */
    private void shareNews() {

        // Only the article link is shared, as plain text, through a chooser.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Il link dell'articolo.
        intent.putExtra(Intent.EXTRA_TEXT, newsItem.link);
        startActivity(Intent.createChooser(intent, getString(R.string.news_share_msg)));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news_details, container, false);

        // Wiring.
        TextView titleTextview = (AppCompatTextView) view.findViewById(R.id.news_details_title);
        TextView contentTextview = (AppCompatTextView) view.findViewById(R.id.news_details_content);
        AppCompatImageView photoImage = (AppCompatImageView) view.findViewById(R.id.news_details_image);

        // Setting dei contenuti.
        titleTextview.setText(newsItem.title);
        // HTML tags are stripped so the content view gets plain text. See htmlToText.
        String text = htmlToText(newsItem.content);
        contentTextview.setText(text);
        RequestCreator request = Picasso.with(getContext()).load(newsItem.image);
        request.fit();
        request.placeholder(R.drawable.image_error);
        request.error(R.drawable.image_error);
        request.into(photoImage);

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
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Pulisce il menu in quanto questo fragment prevale su quello attuale.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(com.xdevel.earoneclient.R.id.toolbar);
        Menu currentMenu = toolbar.getMenu();
        // The toolbar menu is cleared first so items from the previous fragment do not stay beside
        // the share action.
        currentMenu.clear();

        menuInflater.inflate(R.menu.news_main, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only share_menu is handled here. Every other item returns false.
        switch (item.getItemId()) {
            case R.id.share_menu:
                // Codice per i click sull'opzione del menu.
                shareNews();

                return true;
            default:
                return false;
        }
    }

    /**
     * Rimuove i tag html se presenti e trasforma il testo in puro.
     *
     * @param   html    Una stringa potenzialmente in formato HTML.
     * @return  Una stringa costruita.
     */
    String htmlToText(String html) {

        // From Android N the legacy mode is passed explicitly, which matches the older
        // single-argument call. String.valueOf drops any spans, leaving plain text.
        return String.valueOf((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml
                (html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
            // Without arguments newsItem stays null, yet onCreateView and shareNews both
            // dereference it.
            this.newsItem = (News) getArguments().getSerializable("news");
        }
    }
}
