/*
 * Lists chart records for a trend view, reusing the real-time row layout plus a row of up to five
 * colored trend arrows. bind() picks the position text, trend visibility and arrow count from the
 * record's scoreNow, exhibitionDay and trend, and loads the artist photo with Picasso. Rows are
 * filtered from a full copy like the other list adapters. A tap asks the listener for a search on
 * the artist and title, from the date held in MusicChartsDetailsFragment2.date up to the end of
 * today.
 */
package com.android.clacam.earoneclient.adapter;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.fragments.MusicChartsDetailsFragment2;
import com.android.clacam.earoneclient.model.ChartRecord;
import com.xdevel.earoneclient.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class SanremoTrendAdapter extends RecyclerView.Adapter<SanremoTrendAdapter.SanremoTrendViewHolder> {
    private static final String TAG = SanremoTrendAdapter.class.getSimpleName();

    /**
     * mItems is the caller's list itself, so filter() rewrites it; mAllItems gets its own copy.
     */
    public SanremoTrendAdapter(ArrayList<ChartRecord> items, OnFragmentInteractionListener listener) {
        mItems = items;
        mListener = listener;
        mAllItems.addAll(mItems);
    }

    /**
     * The start is MusicChartsDetailsFragment2.date with "T00:00:00" appended, so that static
     * field must already hold a "yyyy-MM-dd" string when a row is tapped. The end is today with
     * "T23:59:59". Both are logged at debug level.
     */
    private static String[] getDateRange() {
        String[] dates = new String[2];
        dates[0] = MusicChartsDetailsFragment2.date + "T00:00:00";
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
        dates[1] = sdf.format(cal.getTime()) + "T23:59:59";
        Log.d(TAG, dates[0] + " " + dates[1]);
        return dates;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(final SanremoTrendViewHolder holder, int position) {
        holder.bind(mItems.get(position));

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Built at tap time, so it uses the shared date's value and today's date as
                    // they stand at that moment.
                    String[] dataFilter = getDateRange();
                    mListener.onRealtimeSearchRequested(holder.item.artist, holder.item.title, dataFilter[0], dataFilter[1]);
                }
            }
        });
    }

    public void filter(String charText) {
        // toLowerCase() with no argument uses the default locale, as the other adapters do
        // explicitly. Artist, title, position and label all match by substring, so "1" keeps
        // positions "1", "10" and "21".
        charText = charText.toLowerCase();
        mItems.clear();
        if (charText.length() == 0) {
            mItems.addAll(mAllItems);
        }
        else {
            for (ChartRecord chartRecord : mAllItems) {
                if (chartRecord.artist.toLowerCase().contains(charText) ||
                    chartRecord.title.toLowerCase().contains(charText) ||
                    chartRecord.position.toLowerCase().contains(charText) ||
                    chartRecord.label.toLowerCase().contains(charText))
                {
                    mItems.add(chartRecord);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces only the full set that filter() draws from.
     */
    public void setItems(ArrayList<ChartRecord> chartRecords) {
        mAllItems.clear();
        mAllItems.addAll(chartRecords);
        notifyDataSetChanged();
    }

    @Override
    public SanremoTrendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The real-time row layout must also hold sanremo_trend_layout and trend_arrow_1 to
        // trend_arrow_5, or bind() has no views to set.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_realtime_item, parent, false);
        return new SanremoTrendViewHolder(view);
    }

    // Unfiltered copy of the items, used as the source for filter()
    private ArrayList<ChartRecord> mAllItems = new ArrayList<>();
    private final ArrayList<ChartRecord> mItems;
    private final OnFragmentInteractionListener mListener;

    public class SanremoTrendViewHolder extends RecyclerView.ViewHolder {

        final View rowView;

        final AppCompatTextView positionView;

        final LinearLayout trendLayout;

        final AppCompatImageView coverView;

        final AppCompatTextView titleView;

        final AppCompatTextView artistView;

        final AppCompatTextView labelView;

        final AppCompatTextView scoreView;

        final AppCompatImageView trendArrow1;

        final AppCompatImageView trendArrow2;

        final AppCompatImageView trendArrow3;

        final AppCompatImageView trendArrow4;

        final AppCompatImageView trendArrow5;

        ChartRecord item;

        SanremoTrendViewHolder(View row) {
            super(row);
            rowView = row;
            positionView = (AppCompatTextView) row.findViewById(R.id.realtime_item_pos_textview);
            trendLayout = (LinearLayout) row.findViewById(R.id.sanremo_trend_layout);
            coverView = (AppCompatImageView) row.findViewById(R.id.realtime_item_cover_imageview);
            titleView = (AppCompatTextView) row.findViewById(R.id.realtime_item_title_textview);
            artistView = (AppCompatTextView) row.findViewById(R.id.realtime_item_artist_name_textview);
            labelView = (AppCompatTextView) row.findViewById(R.id.realtime_item_label_name_textview);
            scoreView = (AppCompatTextView) row.findViewById(R.id.realtime_item_score_textview);
            trendArrow1 = (AppCompatImageView) row.findViewById(R.id.trend_arrow_1);
            trendArrow2 = (AppCompatImageView) row.findViewById(R.id.trend_arrow_2);
            trendArrow3 = (AppCompatImageView) row.findViewById(R.id.trend_arrow_3);
            trendArrow4 = (AppCompatImageView) row.findViewById(R.id.trend_arrow_4);
            trendArrow5 = (AppCompatImageView) row.findViewById(R.id.trend_arrow_5);
        }

        /**
         * Maps an arrow index to a color resource: 0 orange, 1 orange_red, 2 red, 3 purple, and
         * anything else black, including the fifth arrow at index 4. The resource is resolved
         * against the row's context on each call.
         */
        private int getTrendColor(final int i) {
            int colorId;
            switch (i) {
                case 0:
                    colorId = R.color.orange;
                    break;
                case 1:
                    colorId = R.color.orange_red;
                    break;
                case 2:
                    colorId = R.color.red;
                    break;
                case 3:
                    colorId = R.color.purple;
                    break;
                default:
                    colorId = R.color.black;
            }
            return ContextCompat.getColor(rowView.getContext(), colorId);
        }

        void bind(ChartRecord item) {
            this.item = item;
            // A scoreNow of "-" shows "-" as the position and makes trendLayout INVISIBLE. That
            // keeps the layout's space so rows stay aligned, and the arrow loop below is skipped.
            if(item.scoreNow.equals("-")) {
                positionView.setText("-");
                trendLayout.setVisibility(View.INVISIBLE);
            }
            else {
                // With exhibitionDay "5", position "3" shows as "3*".
                if(item.exhibitionDay.equals("5")) {
                    positionView.setText(item.position + "*");
                }
                else {
                    positionView.setText(item.position);
                }
                trendLayout.setVisibility(View.VISIBLE);
            }
            RequestCreator ir = Picasso.with(rowView.getContext()).load(item.artistPhotoUrl400.isEmpty() ? null : item.artistPhotoUrl400.replaceFirst("http://", "https://"));
            ir.fit();
            ir.placeholder(R.drawable.image_error);
            ir.error(R.drawable.image_error);
            ir.into(coverView);
            titleView.setText(item.title);
            artistView.setText(item.artist);
            labelView.setText(item.label);
            // Keep one decimal digit of the score
            try {
                // A score without a dot, such as "-" or "150", is shown whole. "12.345" shows
                // "12.3".
                scoreView.setText(item.scoreNow.indexOf(".") < 0 ? item.scoreNow : item.scoreNow.substring(0, item.scoreNow.indexOf(".") + 2));
            }
            catch (StringIndexOutOfBoundsException e) {
                // Reached when the dot is the last character: "12." shows as "12".
                scoreView.setText(item.scoreNow.substring(0, item.scoreNow.indexOf(".")));
                Log.e(TAG, e.toString());
            }
            final int trend = this.item.trend.intValue();
            // Show one arrow more than the trend value, each with its own color
            if(trendLayout.getVisibility() == View.VISIBLE) {
                // The five arrow views are listed in index order, so index i pairs with
                // getTrendColor(i).
                ArrayList<AppCompatImageView> arrows = new ArrayList<>(Arrays.asList(trendArrow1, trendArrow2, trendArrow3, trendArrow4, trendArrow5));
                for (int i = 0; i < arrows.size(); i++) {
                    // A trend of 2 shows the arrows at indices 0, 1 and 2 (orange, orange_red,
                    // red) and hides the last two. A trend of 4 or more shows all five, and a
                    // negative trend hides them all. GONE removes hidden arrows from the layout.
                    // Colors are set again on every bind because the holder is reused.
                    arrows.get(i).setVisibility(trend >= i ? View.VISIBLE : View.GONE);
                    arrows.get(i).setColorFilter(getTrendColor(i), PorterDuff.Mode.SRC_IN);
                }
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}
