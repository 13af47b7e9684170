/*
 * Holds one artist entry from a JSON response and turns an "items" array into a list of them.
 * parseList hands each array element to Builder.fromJson, which reads the fields by key, and build
 * then copies the builder's values into an immutable Artist. Two artists are equal when their
 * artistId and title match; the other four fields play no part in equals or hashCode.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Artist implements Serializable {

    public final String artistId;

    public final String artistName;

    public final String coverUrl;

    public final String title;

    public final String artistUrl;

    public final String photoUrl;

    public Artist(String artistId, String artistName, String coverUrl, String title, String artistUrl, String photoUrl) {
        this.artistId = artistId;
        this.artistName = artistName;
        this.coverUrl = coverUrl;
        this.title = title;
        this.artistUrl = artistUrl;
        this.photoUrl = photoUrl;
    }

    /**
     * The list must sit under the key "items". A missing key, or any element that is not an
     * object, throws JSONException, so one bad entry fails the whole list instead of being
     * skipped. An empty array gives an empty list.
     */
    public static ArrayList<Artist> parseList(JSONObject json) throws JSONException {
        JSONArray artists = json.getJSONArray("items");
        ArrayList<Artist> artistList = new ArrayList<>();
        for (int i = 0; i < artists.length(); i++) {
            Artist artist = Builder.fromJson(artists.getJSONObject(i)).build();
            artistList.add(artist);
        }
        return artistList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Artist other = (Artist) o;
        // artistId is dereferenced without a null check, so every Artist compared here needs a
        // non-null id. fromJson reads it with getString, which throws when the key is absent.
        if (!artistId.equals(other.artistId)) return false;
        return title != null ? title.equals(other.title) : other.title == null;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals with the usual 31 multiplier. A null title adds
        // 0, so equal artists always hash alike.
        int result = artistId.hashCode();
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Artist{" +
                "arstistId='" + artistId + '\'' +
                ", artistName='" + artistName + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", title='" + title + '\'' +
                ", artistUrl='" + artistUrl + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                '}';
    }

    public static class Builder {

        private String artistId;
        private String artistName;
        private String coverUrl;
        private String title;
        private String artistUrl;
        private String photoUrl;

        /**
         * title is fixed here because the builder has no setter for it. It can only come from of
         * or fromJson.
         */
        Builder(String artistId, String title) {
            this.artistId = artistId;
            this.title = title;
        }

        public static Builder of(String artistId, String title) {
            return new Builder(artistId, title);
        }

        public static Builder fromJson(JSONObject jsonObject) throws JSONException {
            // Only "artistId" is required. The other keys are read with optString, so a missing
            // one gives an empty string, not null. The JSON key "artist" fills artistName.
            Builder record = Builder.of(jsonObject.getString("artistId"), jsonObject.optString("title"));
            record.withArtistName(jsonObject.optString("artist"));
            record.withCoverUrl(jsonObject.optString("coverUrl"));
            record.withArtistUrl(jsonObject.optString("artistUrl"));
            record.withPhotoUrl(jsonObject.optString("photoUrl"));
            return record;
        }

        public Builder withArtistName(String artistName) {
            this.artistName = artistName;
            return this;
        }

        public Artist build() {
            return new Artist(artistId, artistName, coverUrl, title, artistUrl, photoUrl);
        }

        public Builder withArtistUrl(String artistUrl) {
            this.artistUrl = artistUrl;
            return this;
        }

        public Builder withCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public Builder withPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
            return this;
        }
    }
}
