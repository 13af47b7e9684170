/*
 * Lists real-time chart entries with position, cover image, title, artist, label and score. Shown
 * rows are filtered from a full copy, as in the other list adapters. A tapped row asks the
 * listener for a search on that entry's artist and title. The search covers a date range from
 * getWeekRange(), given as strings of the form "yyyy-MM-ddT00:00:00" and "yyyy-MM-ddT23:59:59".
 */
package com.android.clacam.earoneclient.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.RealTimeRecord;
import com.xdevel.earoneclient.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class RealtimeAdapter extends RecyclerView.Adapter<RealtimeAdapter.RealtimeViewHolder> {
    private static final String TAG = RealtimeAdapter.class.getSimpleName();

    /**
     * mItems is the caller's list itself, so filter() rewrites it; mAllItems gets its own copy.
     */
    public RealtimeAdapter(ArrayList<RealTimeRecord> items, OnFragmentInteractionListener listener) {
        mItems = items;
        mListener = listener;
        mAllItems.addAll(mItems);
    }

    /**
     * The start moves back from today by the day-of-week number plus one, where Calendar counts
     * Sunday as 1 and Saturday as 7. On a Wednesday (4) it goes back five days, and on a Sunday
     * (1) two days. The end is today. Both dates use the yyyy-MM-dd pattern, with the times
     * appended as fixed text.
     */
    public static String[] getWeekRange() {
        String[] dates = new String[2];
        Calendar cl = Calendar.getInstance();
        cl.add(Calendar.DAY_OF_WEEK, -(cl.get(Calendar.DAY_OF_WEEK)+1));
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
        dates[0] = sf.format(cl.getTime()) + "T00:00:00";
        // A fresh instance is needed because cl was moved back to the start date.
        cl = Calendar.getInstance();
        dates[1] = sf.format(cl.getTime()) + "T23:59:59";

        return dates;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(final RealtimeViewHolder holder, int position) {
        holder.bind(mItems.get(position));

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // The range is worked out at tap time, so it follows the current day even if
                    // the list stays open past midnight.
                    String[] dataFilter = getWeekRange();
                    mListener.onRealtimeSearchRequested(holder.item.artist, holder.item.title, dataFilter[0], dataFilter[1]);
                }
            }
        });
    }

    /**
     * Artist, title and label match by substring, but pos must equal the query exactly. So "1"
     * matches position "1" and not "10" or "21" by position. All comparisons use the default
     * locale, and an empty query restores every record.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        mItems.clear();
        if (charText.length() == 0) {
            mItems.addAll(mAllItems);
        }
        else {
            for (RealTimeRecord realTimeRecord : mAllItems) {
                if (realTimeRecord.artist.toLowerCase(Locale.getDefault()).contains(charText) ||
                    realTimeRecord.title.toLowerCase(Locale.getDefault()).contains(charText) ||
                    realTimeRecord.label.toLowerCase(Locale.getDefault()).contains(charText) ||
                    realTimeRecord.pos.toLowerCase(Locale.getDefault()).equals(charText))
                {
                    mItems.add(realTimeRecord);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces only the full set; filter() copies from it into the shown list.
     */
    public void setItems(ArrayList<RealTimeRecord> realTimeRecords) {
        mAllItems.clear();
        mAllItems.addAll(realTimeRecords);
        notifyDataSetChanged();
    }

    @Override
    public RealtimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_realtime_item, parent, false);
        return new RealtimeViewHolder(view);
    }

    // Unfiltered copy of the items, used as the source for filter()
    private ArrayList<RealTimeRecord> mAllItems = new ArrayList<>();
    private final ArrayList<RealTimeRecord> mItems;
    private final OnFragmentInteractionListener mListener;

    public class RealtimeViewHolder extends RecyclerView.ViewHolder {
        final View rowView;
        final AppCompatTextView positionView;
        final AppCompatImageView coverView;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;
        final AppCompatTextView labelView;
        final AppCompatTextView scoreView;
        RealTimeRecord item;

        RealtimeViewHolder(View row) {
            super(row);
            rowView = row;
            positionView = (AppCompatTextView) row.findViewById(R.id.realtime_item_pos_textview);
            coverView = (AppCompatImageView) row.findViewById(R.id.realtime_item_cover_imageview);
            titleView = (AppCompatTextView) row.findViewById(R.id.realtime_item_title_textview);
            artistView = (AppCompatTextView) row.findViewById(R.id.realtime_item_artist_name_textview);
            labelView = (AppCompatTextView) row.findViewById(R.id.realtime_item_label_name_textview);
            scoreView = (AppCompatTextView) row.findViewById(R.id.realtime_item_score_textview);
        }

        void bind(RealTimeRecord item) {
            this.item = item;
            positionView.setText(item.pos);
            RequestCreator ir = Picasso.with(rowView.getContext()).load(item.coverUrl.replaceFirst("http://", "https://"));
            ir.fit();
            ir.placeholder(R.drawable.image_error);
            ir.error(R.drawable.image_error);
            ir.into(coverView);
            titleView.setText(item.title);
            artistView.setText(item.artist);
            labelView.setText(item.label);
            // Keep one decimal digit of the score
            try {
                // With "12.345" the dot is at index 2, so this keeps up to index 4 and shows
                // "12.3". A score without a dot is shown whole.
                scoreView.setText(item.score.indexOf(".") < 0 ? item.score : item.score.substring(0, item.score.indexOf(".") + 2));
            } catch (StringIndexOutOfBoundsException e) {
                // Reached when the dot is the last character. In "12." no digit follows the dot,
                // so the substring overflows, and the score shows as "12".
                scoreView.setText(item.score.substring(0, item.score.indexOf(".")));
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}
