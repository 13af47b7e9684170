/*
 * Lists notification records with date, title and text, striping rows in two greys and showing the
 * date only where a new group begins. mItems is what the view displays and mAllItems is the full
 * set. filter() rebuilds mItems from the full set with a case-insensitive substring match on
 * recipient, title or text. Each bind formats the send dates of both the current and the previous
 * row to decide whether this row's date shows.
 */
package com.android.clacam.earoneclient.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.NotificationRecord;
import com.xdevel.earoneclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationRecordAdapter extends RecyclerView.Adapter<NotificationRecordAdapter.NotificationViewHolder> {
    private static final String TAG = NotificationRecordAdapter.class.getSimpleName();

    /**
     * mItems is the caller's own list object, so filtering clears and refills that list. mAllItems
     * gets its own copy of the first records.
     */
    public NotificationRecordAdapter(ArrayList<NotificationRecord> items, OnFragmentInteractionListener listener) {
        mItems = items;
        mListener = listener;
        mAllItems.addAll(mItems);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, int position) {
        holder.bind(mItems.get(position));
        // Even positions get ultralight_grey and odd ones light_grey, so neighbouring rows
        // alternate. The color is set on every bind, so a recycled row never keeps the shade of
        // its old position.
        if(position % 2 == 0) {
            holder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.rowView.getContext(),
                                               R.color.ultralight_grey));
        }
        else {
            holder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(holder.rowView.getContext(),
                    R.color.light_grey));
        }
        // Show the date only when it differs from the previous row, and on every tenth row
        String currentDate = holder.formatDate(mItems.get(position).sendDate);
        // Dates are compared after formatting, which drops the time. Two records sent at different
        // hours of the same day count as equal.
        String previousDate = null;
        if(position > 0) {
            previousDate = holder.formatDate(mItems.get(position - 1).sendDate);
        }
        // With twelve rows on one day, the date shows at position 0 (previousDate is null), hides
        // at 1 to 9, shows again at 10 and hides at 11. A date that failed to parse becomes "" and
        // always hides. Both branches set visibility, so a reused row cannot keep its earlier
        // state.
        if(currentDate != null && !currentDate.equals("") &&
                (!currentDate.equals(previousDate) || position % 10 == 0)) {
            holder.dateView.setVisibility(View.VISIBLE);
        }
        else{
            holder.dateView.setVisibility(View.GONE);
        }
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                }
            }
        });
    }

    /**
     * The query and the fields are lowercased with the default locale. A record stays if any of
     * its three fields contains the query. An empty query restores every record in order, and a
     * null query throws on the first line.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        mItems.clear();
        if (charText.length() == 0) {
            mItems.addAll(mAllItems);
        }
        else {
            for (NotificationRecord notificationRecord : mAllItems) {
                if (notificationRecord.recipientId.toLowerCase(Locale.getDefault()).contains(charText) ||
                    notificationRecord.alertTitle.toLowerCase(Locale.getDefault()).contains(charText) ||
                    notificationRecord.alertText.toLowerCase(Locale.getDefault()).contains(charText))
                {
                    mItems.add(notificationRecord);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Replaces only the full set; the displayed list is rebuilt from it on the next filter() call.
     */
    public void setItems(ArrayList<NotificationRecord> notificationRecords) {
        mAllItems.clear();
        mAllItems.addAll(notificationRecords);
        notifyDataSetChanged();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_notification_record_item, parent, false);
        return new NotificationViewHolder(view);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        final View rowView;
        final LinearLayout backgroundLayout;
        final AppCompatTextView dateView;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;

        NotificationRecord item;

        NotificationViewHolder(View row) {
            super(row);
            rowView = row;
            backgroundLayout = (LinearLayout) row.findViewById(R.id.notification_item_layout);
            dateView = (AppCompatTextView) row.findViewById(R.id.notification_item_data_send_textview);
            titleView = (AppCompatTextView) row.findViewById(R.id.notification_item_alert_title_textview);
            contentView = (AppCompatTextView) row.findViewById(R.id.notification_item_alert_text_textview);

        }

        /**
         * Expects "yyyy-MM-dd HH:mm:ss" and returns only day, month name and year in the default
         * locale. On a parse error it logs and returns an empty string, which onBindViewHolder
         * treats as no date.
         */
        String formatDate(String startDate) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.ITALY);
            String recordAnnounceDate = "";
            try {
                String pattern = "dd MMMM yyyy";
                Date date = sdf.parse(startDate);
                sdf = new SimpleDateFormat(pattern);
                recordAnnounceDate = sdf.format(date);
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }

            return recordAnnounceDate;
        }

        void bind(NotificationRecord item) {
            this.item = item;

            dateView.setText(formatDate(item.sendDate));
            titleView.setText(item.alertTitle);
            contentView.setText(item.alertText);
        }

        @Override
        public String toString() {
            return super.toString() + item;
        }
    }

    // Unfiltered copy of the items, used as the source for filter()
    private List<NotificationRecord> mAllItems = new ArrayList<>();
    private final List<NotificationRecord> mItems;
    private final OnFragmentInteractionListener mListener;
}
