/*
 * Shows broadcaster records in a RecyclerView, one inflated row per record with its name, and
 * passes a tapped row's record to the listener. Two lists are kept: mItems is what the view shows
 * and mAllItems is the full set. filter() rebuilds mItems from mAllItems with a case-insensitive
 * substring match on the name, then asks the view to redraw.
 */
package com.android.clacam.earoneclient.adapter;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BroadcasterAdapter extends RecyclerView.Adapter<BroadcasterAdapter.BroadcasterViewHolder> {

    /**
     * The given list object becomes mItems itself, so each filter() call clears and refills the
     * caller's list. mAllItems gets its own copy of the starting records.
     */
    public BroadcasterAdapter(ArrayList<BroadcasterRecord> items, OnFragmentInteractionListener listener) {
        mItems = items;
        mListener = listener;
        mAllItems.addAll(mItems);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(final BroadcasterViewHolder holder, final int position) {
        holder.bind(mItems.get(position));

        // The click reads holder.broadcasterRecord when the tap happens instead of capturing the
        // position. A recycled holder therefore reports the record it was last bound to.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onBroadcasterSelected(holder.broadcasterRecord);
                }
            }
        });
    }

    /**
     * The query and each name are both lowercased with the default locale, so "RADIO" and "radio"
     * both match a name such as "Radio Uno". An empty query restores every record in its original
     * order. A null query throws on the first line.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        mItems.clear();
        if (charText.length() == 0) {
            mItems.addAll(mAllItems);
        }
        else {
            for (BroadcasterRecord broadcasterRecord : mAllItems) {
                if (broadcasterRecord.broadcasterName.toLowerCase(Locale.getDefault()).contains(charText)) {
                    mItems.add(broadcasterRecord);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Only mAllItems is replaced here; the shown records are taken from it the next time filter()
     * runs.
     */
    public void setItems(ArrayList<BroadcasterRecord> broadcasterRecords) {
        mAllItems.clear();
        mAllItems.addAll(broadcasterRecords);
        notifyDataSetChanged();
    }

    @Override
    public BroadcasterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_broadcaster_item, parent, false);
        return new BroadcasterViewHolder(view);
    }

    private final List<BroadcasterRecord> mItems;
    private final OnFragmentInteractionListener mListener;
    // Unfiltered copy of the items, used as the source for filter()
    private List<BroadcasterRecord> mAllItems = new ArrayList<>();

    public class BroadcasterViewHolder extends RecyclerView.ViewHolder {
        final View rowView;
        final AppCompatTextView nameView;
        BroadcasterRecord broadcasterRecord;

        BroadcasterViewHolder(View row) {
            super(row);
            rowView = row;
            nameView = (AppCompatTextView) row.findViewById(R.id.broadcaster_name_textview);
        }

        /**
         * Keeps the record so the click handler and toString() can read it later.
         */
        void bind(BroadcasterRecord item) {
            broadcasterRecord = item;
            nameView.setText(item.broadcasterName);
        }

        @Override
        public String toString() {
            return super.toString() + broadcasterRecord;
        }
    }
}
