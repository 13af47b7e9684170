/*
 * Callbacks that fragments use to ask the hosting activity to navigate: push a fragment with a
 * slide direction, open broadcaster, news, link or search screens, or start a realtime search.
 * MainActivity implements all of them.
 */
package com.android.clacam.earoneclient;

import android.support.v4.app.Fragment;

import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.model.News;
import com.android.clacam.earoneclient.model.Song;

import java.util.ArrayList;

public interface OnFragmentInteractionListener {
    /**
     * animDirection 0 means no animation, and 1 to 4 pick the slide pairs defined in MainActivity.
     */
    void onFragmentRequested(Fragment fromFragment, int animDirection);
    void onBroadcasterSelected(BroadcasterRecord broadcaster);
    void onRealtimeListRequested(BroadcasterRecord broadcaster, ArrayList<String> songIds, String version, String startDate, String endDate);
    void onSongSelected(News news);
    void onLinkSelected(Song song);
    void onSearchRequested(String songId, String startDate, String endDate);
    void onRealtimeSearchRequested(String artist, String title, String startDate, String endDate);
}
