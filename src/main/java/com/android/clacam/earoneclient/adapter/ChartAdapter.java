/*
 * Shows a list of Song records in a RecyclerView, one inflated row per song, and filters it by
 * search text. The constructor keeps the caller's list as the displayed rows and copies it as the
 * master set. filter rebuilds the displayed rows from that copy, and setItems replaces the copy.
 * Each bind fills the cover, trend and text views. In RADIODATE mode, onBindViewHolder adds a date
 * header where the date changes between neighbouring rows, and the cart button hands its song to
 * the listener.
 */
package com.android.clacam.earoneclient.adapter;

import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import app.text.Capitalizer;

import com.android.clacam.earoneclient.OnFragmentInteractionListener;
import com.android.clacam.earoneclient.fragments.ChartFragment.ChartType;
import com.android.clacam.earoneclient.model.Song;
import com.xdevel.earoneclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartHolder> {
  private static final String TAG = ChartAdapter.class.getSimpleName();
  /**
   * The caller's own list. getItemCount and onBindViewHolder read it, and filter clears and
   * refills it, so the caller sees those changes too.
   */
  private final ArrayList<Song> chartItems;
  private final OnFragmentInteractionListener listener;
  private final ChartType mode;
  /**
   * Copy of every song that filter selects from. setItems changes only this copy, so the rows
   * shown change on the next filter call.
   */
  private ArrayList<Song> items;

  public ChartAdapter(ArrayList<Song> items, ChartType mode, OnFragmentInteractionListener listener) {
    this.items = new ArrayList<>();
    chartItems = items;
    this.mode = mode;
    this.listener = listener;
    this.items.addAll(items);
  }

  /**
   * Parses day and month names written in US English and formats them again in the device's
   * default locale. The result then goes through Capitalizer.capitalize. If parsing fails, the
   * original string is passed to it unchanged.
   */
  public static String formatRadioDate(String showcaseDate) {
    // Both formatters are built on each call, so no instance is shared between calls. The output
    // one uses the device's default locale because no locale is passed.
    SimpleDateFormat inputDate = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.US);
    SimpleDateFormat outputDate = new SimpleDateFormat("EEEE dd MMMM yyyy");
    try {
      Date date = inputDate.parse(showcaseDate);
      showcaseDate = outputDate.format(date);
    } catch (ParseException e) {
      Log.e(TAG, e.toString());
    }
    return Capitalizer.capitalize(showcaseDate);
  }

  @Override
  public int getItemCount() {
    return chartItems.size();
  }
  @Override
  public void onBindViewHolder(final ChartHolder holder, int position) {
    holder.bind(chartItems.get(position));
    String date = chartItems.get(position).showcaseDate;
    // Date of the row above, so a header appears only where the date changes. For dates A, A, B
    // the header shows on the third row only.
    String date_prev = chartItems.get(position > 0 ? (position - 1) : position).showcaseDate;

    if (mode == ChartType.RADIODATE && date != null && !date.equals("") && !date.equals(date_prev)) {
      holder.radioDateText.setVisibility(View.VISIBLE);
      holder.radioDateText.setText(formatRadioDate(date));
    } else {
      // Hidden explicitly because holders are recycled; without this, a row could keep the header
      // of the song it showed before.
      holder.radioDateText.setVisibility(View.GONE);
    }
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
        }
      }
    });
  }

  /**
   * Matching ignores case in the default locale. Artist, title and label match on a substring, but
   * trendImageLabel must equal the whole query, so "1" matches a label of "1" and not "10". An
   * empty query restores every song. toLowerCase is called on all four fields, so none of them may
   * be null.
   */
  public void filter(String charText) {
    charText = charText.toLowerCase(Locale.getDefault());
    chartItems.clear();
    if (charText.length() == 0) {
      chartItems.addAll(items);
    } else {
      String band;
      for (Song item : items) {
        band = item.artistName.toLowerCase(Locale.getDefault());
        if (band.contains(charText) ||
            item.title.toLowerCase(Locale.getDefault()).contains(charText) ||
            item.label.toLowerCase(Locale.getDefault()).contains(charText) ||
            item.trendImageLabel.toLowerCase(Locale.getDefault()).equals(charText)) {
          chartItems.add(item);
        }
      }
    }
    // One full refresh, since rows may have been added or removed at any position.
    notifyDataSetChanged();
  }

  public void setItems(ArrayList<Song> items) {
    this.items.clear();
    this.items.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public ChartAdapter.ChartHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.fragment_chart_item, parent, false);
    return new ChartHolder(view);
  }

  public class ChartHolder extends RecyclerView.ViewHolder {
    final View itemView;
    final AppCompatTextView radioDateText;
    final AppCompatTextView curPosText;
    final AppCompatImageView trendImage;
    final AppCompatImageView coverImage;
    final AppCompatTextView titleText;
    final AppCompatTextView artistText;
    final AppCompatTextView labelText;
    final AppCompatImageButton cartButton;
    /**
     * The song last bound. The cart listener reads it at click time, so it reports whatever song
     * this holder shows then.
     */
    Song item;

    ChartHolder(View view) {
      super(view);
      itemView = view;

      radioDateText = (AppCompatTextView) view.findViewById(R.id.radiodate_textview);
      curPosText = (AppCompatTextView) view.findViewById(R.id.song_curpos);
      trendImage = (AppCompatImageView) view.findViewById(R.id.trendImage);
      coverImage = (AppCompatImageView) view.findViewById(R.id.song_cover);
      titleText = (AppCompatTextView) view.findViewById(R.id.song_title);
      artistText = (AppCompatTextView) view.findViewById(R.id.artist_name);
      labelText = (AppCompatTextView) view.findViewById(R.id.label_name);
      cartButton = (AppCompatImageButton) view.findViewById(R.id.shopping_cart_button);
    }

    void bind(Song chartItem) {
      item = chartItem;
      // The trend label fills the position text, and a null or empty label hides that view.
      if (chartItem.trendImageLabel != null && !chartItem.trendImageLabel.equals("")) {
        curPosText.setVisibility(View.VISIBLE);
        curPosText.setText(chartItem.trendImageLabel);
      } else {
        curPosText.setVisibility(View.GONE);
      }
      // Set Trend Image
      if (chartItem.trendImage != null && !chartItem.trendImage.equals("")) {
        RequestCreator imageRequest = Picasso.with(itemView.getContext()).load(chartItem.trendImage.replaceFirst("http://", "https://"));
          imageRequest.fit();
          imageRequest.centerInside();
          imageRequest.into(trendImage);
        trendImage.setVisibility(View.VISIBLE);
        // The cart button is hidden whenever a trend image is shown.
        cartButton.setVisibility(View.GONE);
      } else {
        trendImage.setVisibility(View.GONE);
        if (chartItem.diffPos != null && !chartItem.diffPos.equals("")) {
          cartButton.setVisibility(View.VISIBLE);
          cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (listener != null) {
                listener.onLinkSelected(item);
              }
            }
          });
        } else {
          // INVISIBLE, unlike GONE, keeps the button's space in the layout.
          cartButton.setVisibility(View.INVISIBLE);
        }
      }
      String coverUrl;
      // coverBig is used unless it is null, empty or the literal text "null"; otherwise cover is
      // loaded. image_error shows while loading and on failure.
      if (chartItem.coverBig != null && !chartItem.coverBig.equals("null") && !chartItem.coverBig.equals("")) {
        coverUrl = chartItem.coverBig;
      } else {
        coverUrl = chartItem.cover;
      }
      RequestCreator imageRequest = Picasso.with(itemView.getContext()).load(coverUrl);
      imageRequest.fit();
      imageRequest.placeholder(R.drawable.image_error);
      imageRequest.error(R.drawable.image_error);
      imageRequest.into(coverImage);
      titleText.setText(chartItem.title);
      artistText.setText(chartItem.artistName);
      labelText.setText(chartItem.label);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + item.title + "'";
    }
  }
}
