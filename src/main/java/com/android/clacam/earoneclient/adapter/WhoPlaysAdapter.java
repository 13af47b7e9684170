/*
 * Lists BroadcasterRecord rows with their spins and score, shaded alternately, and filters them by
 * broadcaster name. The rows shown are the caller's list, and filter rebuilds them from allItems.
 * update replaces allItems together with songIds and version. A row click sends the record with
 * those current values and the fixed date range to the listener.
 */
package com.android.clacam.earoneclient.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.xdevel.earoneclient.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WhoPlaysAdapter extends RecyclerView.Adapter<WhoPlaysAdapter.WhoPlaysHolder> {
  private final List<BroadcasterRecord> results;
  private final OnFragmentInteractionListener listener;
  /**
   * Master set for filter; only update changes it after construction.
   */
  private List<BroadcasterRecord> allItems;
  /**
   * The list object passed to the constructor. update empties and refills it in place rather than
   * replacing the reference.
   */
  private ArrayList<String> songIds;
  private String version;
  private String fromDate;
  private String toDate;

  /**
   * results and songIds keep the lists passed in. filter() rewrites the caller's item list, and
   * update() rewrites the caller's song id list.
   */
  public WhoPlaysAdapter(ArrayList<BroadcasterRecord> items, OnFragmentInteractionListener listener, ArrayList<String> songIds, String version, String fromDate, String toDate) {
    allItems = new ArrayList<>();
    results = items;
    this.listener = listener;
    allItems.addAll(items);
    this.songIds = songIds;
    this.version = version;
    this.fromDate = fromDate;
    this.toDate = toDate;
  }

  @Override
  public int getItemCount() {
    return results.size();
  }
  @Override
  public void onBindViewHolder(final WhoPlaysHolder holder, int position) {
    holder.bind(results.get(position));
    // Even positions get ultralight_grey and odd ones light_grey. Both branches set a colour
    // because holders are recycled.
    if (position % 2 == 0) {
      holder.layout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.ultralight_grey));
    } else {
      holder.layout.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.light_grey));
    }
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          // Sends the current songIds and version, which update() may have replaced since
          // construction. fromDate and toDate always keep their constructor values.
          listener.onRealtimeListRequested(holder.item, songIds, version, fromDate, toDate);
        }
      }
    });
  }

  /**
   * Keeps records whose broadcaster name contains the query, ignoring case in the default locale;
   * an empty query restores all of allItems. broadcasterName must not be null for any record.
   */
  public void filter(String charText) {
    charText = charText.toLowerCase(Locale.getDefault());
    results.clear();
    if (charText.length() == 0) {
      results.addAll(allItems);
    } else {
      for (BroadcasterRecord item : allItems) {
        if (item.broadcasterName.toLowerCase(Locale.getDefault()).contains(charText)) {
          results.add(item);
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Refreshes allItems, songIds and version. The displayed results change on the next filter()
   * call. songIds is cleared before refilling, so passing that same list as songIds leaves it
   * empty.
   */
  public void update(ArrayList<BroadcasterRecord> broadcasters, ArrayList<String> songIds, String version) {
    allItems.clear();
    allItems.addAll(broadcasters);
    this.songIds.clear();
    this.songIds.addAll(songIds);
    this.version = version;
    notifyDataSetChanged();
  }

  @Override
  public WhoPlaysAdapter.WhoPlaysHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.fragment_who_plays_item, parent, false);
    return new WhoPlaysHolder(view);
  }

  public class WhoPlaysHolder extends RecyclerView.ViewHolder {
    final View itemView;
    final LinearLayout layout;
    final AppCompatTextView broadcasterText;
    final AppCompatTextView spinsText;
    final AppCompatTextView scoreText;
    /**
     * Record last bound, read by the row click listener at the moment of the click.
     */
    BroadcasterRecord item;

    WhoPlaysHolder(View view) {
      super(view);
      itemView = view;
      layout = (LinearLayout) view.findViewById(R.id.who_plays_item_layout);
      broadcasterText = (AppCompatTextView) view.findViewById(R.id.who_plays_broadcaster_textview);
      spinsText = (AppCompatTextView) view.findViewById(R.id.who_plays_spins_textview);
      scoreText = (AppCompatTextView) view.findViewById(R.id.who_plays_score_textview);
    }

    void bind(BroadcasterRecord song) {
      item = song;
      broadcasterText.setText(song.broadcasterName);
      // spins and score are shown as given, with no formatting.
      spinsText.setText(song.spins);
      scoreText.setText(song.score);
    }

    @Override
    public String toString() {
      return super.toString() + item;
    }
  }
}
