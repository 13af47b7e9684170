/*
 * Lists RealTimeRecord plays as numbered rows showing play date, time and score, with alternating
 * shading. Rows come from the caller's list, and setItems refills only the internal copy in items.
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

public class WhoPlaysDetailsAdapter extends RecyclerView.Adapter<WhoPlaysDetailsAdapter.WhoPlaysDetailsHolder> {
  private static final String TAG = WhoPlaysDetailsAdapter.class.getSimpleName();
  /**
   * The caller's list; getItemCount and binding read only this one.
   */
  private final List<RealTimeRecord> results;
  private final OnFragmentInteractionListener listener;
  /**
   * Copy made at construction; setItems clears and refills it.
   */
  private List<RealTimeRecord> items;

  public WhoPlaysDetailsAdapter(ArrayList<RealTimeRecord> items, OnFragmentInteractionListener listener) {
    this.items = new ArrayList<>();
    results = items;
    this.listener = listener;
    this.items.addAll(items);
  }

  @Override
  public int getItemCount() {
    return results.size();
  }
  @Override
  public void onBindViewHolder(final WhoPlaysDetailsHolder holder, int position) {
    holder.bind(results.get(position));
    // Even positions use ultralight_grey and odd ones light_grey. Both are set because holders are
    // recycled.
    if (position % 2 == 0) {
      holder.layout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.ultralight_grey));
    } else {
      holder.layout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.light_grey));
    }
    // Row numbers count from one: position 0 shows "1" and position 9 shows "10".
    holder.numText.setText(String.valueOf(position + 1));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
        }
      }
    });
  }

  public void setItems(ArrayList<RealTimeRecord> items) {
    this.items.clear();
    this.items.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public WhoPlaysDetailsAdapter.WhoPlaysDetailsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.fragment_who_plays_details_item, parent, false);
    return new WhoPlaysDetailsHolder(view);
  }

  public class WhoPlaysDetailsHolder extends RecyclerView.ViewHolder {
    final View itemView;
    final LinearLayout layout;
    final AppCompatTextView numText;
    final AppCompatTextView playText;
    final AppCompatTextView scoreText;
    RealTimeRecord item;

    WhoPlaysDetailsHolder(View view) {
      super(view);
      itemView = view;

      layout = (LinearLayout) view.findViewById(R.id.who_plays_details_item_layout);
      numText = (AppCompatTextView) view.findViewById(R.id.who_plays_details_item_num_textview);
      playText = (AppCompatTextView) view.findViewById(R.id.who_plays_details_item_data_play_textview);
      scoreText = (AppCompatTextView) view.findViewById(R.id.who_plays_details_item_score_textview);
    }

    /**
     * Parses year/month/day with 24-hour time and rewrites it as day-month-year, a bar, then the
     * time. It returns an empty string if parsing fails, so the row then shows no date.
     */
    String formatDateTime(String data) {
      String mDate = "";
      SimpleDateFormat in = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ITALY);
      try {
        Date date = in.parse(data);
        SimpleDateFormat out = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss");
        mDate = out.format(date);
      } catch (ParseException e) {
        Log.e(TAG, e.toString());
      }
      return mDate;
    }

    void bind(RealTimeRecord item) {
      // Kept so the holder's toString can include the record.
      this.item = item;
      playText.setText(formatDateTime(item.dataPlay));
      // score is shown as given, with no formatting.
      scoreText.setText(item.score);
    }

    @Override
    public String toString() {
      return super.toString() + item;
    }
  }
}
