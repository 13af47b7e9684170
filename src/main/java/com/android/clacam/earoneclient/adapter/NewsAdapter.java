/*
 * Binds news entries to rows that show a remotely loaded image, a title, a formatted date and the
 * plain text of HTML content. onBindViewHolder() hands each record to the holder's bind(). bind()
 * loads the image with Picasso and calls the adapter's formatDate() and htmlToText() for the date
 * and the body. A tap passes the row's record to the listener's onSongSelected callback.
 */
package com.android.clacam.earoneclient.adapter;

import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.News;
import com.xdevel.earoneclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import app.text.Capitalizer;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private static final String TAG = NewsAdapter.class.getSimpleName();
    /**
     * The caller's list is stored as is, so changes made to it show up once the view is notified.
     */
    private final ArrayList<News> items;
    private final OnFragmentInteractionListener listener;

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_item, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {
        holder.bind(items.get(position));
        // Reading holder.item at tap time keeps the callback tied to the record the recycled
        // holder shows now.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onSongSelected(holder.item);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        public final View rowView;

        public final ImageView imageView;

        public final TextView titleView;

        public final TextView dateView;

        public final TextView contentView;

        public final AppCompatImageButton optionButton;

        public News item;

        public NewsViewHolder(View row) {
            super(row);
            rowView = row;
            imageView = (ImageView) row.findViewById(R.id.news_image_small);
            titleView = (TextView) row.findViewById(R.id.news_title);
            dateView = (TextView) row.findViewById(R.id.news_date);
            contentView = (TextView) row.findViewById(R.id.news_content);
            optionButton = (AppCompatImageButton) row.findViewById(R.id.opt_image_button);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }

        public void bind(News item) {
            this.item = item;
            // The option button is hidden on every bind, so it never shows in this list.
            optionButton.setVisibility(View.GONE);

            // fit() scales the image to the ImageView's size. The same drawable serves while the
            // image loads and when the download fails.
            RequestCreator ir = Picasso.with(rowView.getContext()).load(item.image);
            ir.fit();
            ir.placeholder(R.drawable.image_error);
            ir.error(R.drawable.image_error);
            ir.into(imageView);
            titleView.setText(item.title);
            dateView.setText(NewsAdapter.this.formatDate(item.date));
            contentView.setText(NewsAdapter.this.htmlToText(item.content));
        }
    }

    public NewsAdapter(ArrayList<News> items, OnFragmentInteractionListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Parses a "yyyy-MM-dd" string and rewrites it as weekday, day, month name and year, then
     * passes the result through Capitalizer.capitalize. If parsing fails, the error is logged and
     * the original string goes on unchanged, so an unexpected format still shows as received.
     */
    String formatDate(String startDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
        try {
            Date date = sdf.parse(startDate);
            // No locale is given here, so weekday and month names follow the device language even
            // though parsing used Locale.ITALY.
            sdf = new SimpleDateFormat("EEEE dd MMMM yyyy");
            startDate = sdf.format(date);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
        return Capitalizer.capitalize(startDate);
    }

    /**
     * Converts HTML to styled text and then to a String, which keeps the visible text and drops
     * markup and styling. Android N and later take the flags argument; older versions only have
     * the one-argument form.
     */
    String htmlToText(String text) {
        Spanned html;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            html = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            // noinspection deprecation
            html = Html.fromHtml(text);
        }
        return String.valueOf(html);
    }

}
