/*
 * Parses the "records" array under "result" into TrackRecord values, each holding a song id and a
 * title. extractSongIds then turns a list of those records into their ids. It leaves out the
 * placeholder id "0". Equality and hashing use songId alone and accept a null id. toString caches
 * its text after the first call.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackRecord implements Serializable {

    public final String songId;
    public final String title;

    // Cache the ToString result
    public String cachedString;

    /**
     * Example: records with ids "12", "0" and "7" give ["12", "7"]. Input order is kept, and
     * repeated ids are not merged. An empty list gives an empty list.
     */
    public static ArrayList<String> extractSongIds(ArrayList<TrackRecord> siTrackRecords) {
        ArrayList<String> lst = new ArrayList<>();
        if (!siTrackRecords.isEmpty()) {
            for (TrackRecord tr : siTrackRecords) {
                if (!tr.songId.equals("0")) {
                    lst.add(tr.songId);
                }
            }
        }

        return lst;
    }

    /**
     * Throws JSONException if "result", "records" or any record's "SongId" is missing. A single
     * bad record therefore stops the whole parse.
     */
    public static ArrayList<TrackRecord> parseList(JSONObject jsonObject) throws JSONException {
        final JSONObject jo = jsonObject.getJSONObject("result");
        JSONArray jArray = jo.getJSONArray("records");
        ArrayList<TrackRecord> trackRecordsList = new ArrayList<>();
        for (int i = 0; i < jArray.length(); i++) {
            trackRecordsList.add(Builder.fromJson(jArray.getJSONObject(i)).build());
        }
        return trackRecordsList;
    }

    public TrackRecord(String songId, String title) {
        this.songId = songId;
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrackRecord that = (TrackRecord) o;

        // Null-aware, so two records with null ids are equal. This differs from ChartRecord, which
        // does not allow for a null id.
        return songId != null ? songId.equals(that.songId) : that.songId == null;

    }

    @Override
    public int hashCode() {
        return songId != null ? songId.hashCode() : 0;
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "TrackRecord{" +
                    "title='" + title + '\'' +
                    ", songId='" + songId + '\'' +
                    '}';
        }

        return cachedString;
    }

    /**
     * The type Builder.
     */
    public static class Builder {
        private String songId;
        private String title;

        Builder(String songId) {
            this.songId = songId;
        }

        public static Builder forSongId(String songId) {
            return new Builder(songId);
        }

        public static Builder fromJson(JSONObject jo) throws JSONException {
            // The keys here are capitalised ("SongId", "Title"), unlike those in the other models.
            // The id is required, but a missing title becomes "".
            Builder builder = Builder.forSongId(jo.getString("SongId"));
            builder.setTitle(jo.optString("Title"));
            return builder;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public TrackRecord build() {
            return new TrackRecord(songId, title);
        }
    }
}
