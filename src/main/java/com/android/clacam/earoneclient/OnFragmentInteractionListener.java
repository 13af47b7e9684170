package com.android.clacam.earoneclient;

import android.support.v4.app.Fragment;

import com.android.clacam.earoneclient.model.BroadcasterRecord;
import com.android.clacam.earoneclient.model.News;
import com.android.clacam.earoneclient.model.Song;

import java.util.ArrayList;

public interface OnFragmentInteractionListener {
    void onFragmentRequested(Fragment fromFragment, int animDirection);
    void onBroadcasterSelected(BroadcasterRecord broadcaster);
    void onRealtimeListRequested(BroadcasterRecord realtimeBroadResult, ArrayList<String> stationIds, String sampleVal, String fontVal, String liveSearchTerm);
    void onSongSelected(News newsSong);
    void onLinkSelected(Song newsSong);
    void onSearchRequested(String sampleVal, String fontVal, String searchVal);
    void onRealtimeSearchRequested(String sampleVal, String fontVal, String liveNightSearchVal, String liveWeekSearchVal);
}
