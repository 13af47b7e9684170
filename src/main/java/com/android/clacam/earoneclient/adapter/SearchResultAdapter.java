/*
 * Lists RealTimeRecord plays in a RecyclerView with alternating row shading, a day header where
 * the day changes, and text filtering. The rows shown are the caller's list, and filter rebuilds
 * them from a private copy taken at construction. A row click passes the record's songAliasId and
 * the constructor's date range to the listener.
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
import com.android.clacam.earoneclient.model.RealTimeRecord;
import com.xdevel.earoneclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder> {
  private static final String TAG = SearchResultAdapter.class.getSimpleName();
  /**
   * Displayed rows: the caller's own list, which filter clears and refills.
   */
  private final List<RealTimeRecord> results;
  private final OnFragmentInteractionListener listener;
  /**
   * Copy taken in the constructor and not changed afterwards; filter selects from it.
   */
  private List<RealTimeRecord> allItems;
  private String startDate;
  private String endDate;

  public SearchResultAdapter(ArrayList<RealTimeRecord> items, OnFragmentInteractionListener listener, String startDate, String endDate) {
    allItems = new ArrayList<>();
    results = items;
    this.listener = listener;
    allItems.addAll(items);
    this.startDate = startDate;
    this.endDate = endDate;
  }

  @Override
  public int getItemCount() {
    return results.size();
  }
  @Override
  public void onBindViewHolder(final SearchResultHolder holder, int position) {
    holder.bind(results.get(position));
    // Even positions get ultralight_grey and odd ones light_grey. Both branches set a colour, so a
    // recycled row never keeps its old shade.
    if (position % 2 == 0) {
      holder.layout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.ultralight_grey));
    } else {
      holder.layout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.light_grey));
    }
    String day_current = holder.formatDay(results.get(position).dataPlay);
    // The first row has no previous day, so null is used and the comparison below never finds a
    // match.
    String day_previous = position > 0 ? holder.formatDay(results.get(position -1).dataPlay) : null;
    // The header shows when the parsed day is non-empty and either differs from the row above or
    // falls on a position that is a multiple of ten. With thirteen plays on one day, it shows on
    // rows 0 and 10 only. An unparsable dataPlay gives an empty day and no header.
    if (day_current != null && !day_current.equals("") && (!day_current.equals(day_previous) || position%10 == 0)) {
      holder.playText.setVisibility(View.VISIBLE);
    } else {
      holder.playText.setVisibility(View.GONE);
    }
    // The click sends the bound item's songAliasId together with the start and end dates given
    // to the constructor.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onSearchRequested(holder.item.songAliasId, startDate, endDate);
        }
      }
    });
  }

  /**
   * Case-insensitive substring match in the default locale on broadcaster, artist, title or label;
   * an empty query restores every record. None of these fields may be null, because toLowerCase is
   * called on each.
   */
  public void filter(String charText) {
    charText = charText.toLowerCase(Locale.getDefault());
    results.clear();
    if (charText.length() == 0) {
      results.addAll(allItems);
    } else {
      String broadcaster;
      for (RealTimeRecord item : allItems) {
        broadcaster = item.broadcasterName.toLowerCase(Locale.getDefault());
        if (broadcaster.contains(charText) ||
            item.artist.toLowerCase(Locale.getDefault()).contains(charText) ||
            item.title.toLowerCase(Locale.getDefault()).contains(charText) || item.label.toLowerCase(Locale.getDefault()).contains(charText)) {
          results.add(item);
        }
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public SearchResultAdapter.SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.fragment_search_result_item, parent, false);
    return new SearchResultHolder(view);
  }

  public class SearchResultHolder extends RecyclerView.ViewHolder {
    final View itemView;
    final LinearLayout layout;
    final AppCompatTextView playText;
    final AppCompatTextView timeText;
    final AppCompatTextView titleText;
    final AppCompatTextView artistText;
    final AppCompatTextView broadcasterText;
    final AppCompatTextView labelText;
    RealTimeRecord item;

    SearchResultHolder(View view) {
      super(view);
      itemView = view;

      layout = (LinearLayout) view.findViewById(R.id.search_item_layout);
      playText = (AppCompatTextView) view.findViewById(R.id.search_item_data_play_textview);
      timeText = (AppCompatTextView) view.findViewById(R.id.search_item_data_time_textview);
      titleText = (AppCompatTextView) view.findViewById(R.id.search_item_title_textview);
      artistText = (AppCompatTextView) view.findViewById(R.id.search_item_artist_textview);
      broadcasterText = (AppCompatTextView) view.findViewById(R.id.search_item_broadcaster_textview);
      labelText = (AppCompatTextView) view.findViewById(R.id.search_item_label_textview);
    }

    /**
     * Reads dataPlay as year/month/day with 24-hour time. Writes day, full month name and year in
     * the default locale, and returns an empty string when parsing fails.
     */
    String formatDay(String data) {
      String mDate = "";
      SimpleDateFormat in = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ITALY);
      try {
        Date date = in.parse(data);
        SimpleDateFormat out = new SimpleDateFormat("dd MMMM yyyy");
        mDate = out.format(date);
      } catch (ParseException e) {
        Log.e(TAG, e.toString());
      }
      return mDate;
    }

    void bind(RealTimeRecord song) {
      item = song;
      // Only the text is set here; onBindViewHolder decides afterwards whether the day is visible.
      playText.setText(formatDay(song.dataPlay));
      timeText.setText(formatTime(song.dataPlay));
      titleText.setText(song.title);
      artistText.setText(song.artist);
      broadcasterText.setText(song.broadcasterName);
      labelText.setText(song.label);
    }

    /**
     * Uses the same input pattern as formatDay but keeps only hours, minutes and seconds; returns
     * empty on a parse failure.
     */
    String formatTime(String data) {
      String mTime = "";
      SimpleDateFormat inTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ITALY);
      try {
        Date time = inTime.parse(data);
        SimpleDateFormat outTime = new SimpleDateFormat("HH:mm:ss");
        mTime = outTime.format(time);
      } catch (ParseException e) {
        Log.e(TAG, e.toString());
      }
      return mTime;
    }

    @Override
    public String toString() {
      return super.toString() + item;
    }
  }
}
