/*
 * Turns an "items" array into Song values. For each element, Builder.fromJson reads the required
 * "artist" and "title" and the optional lower-case keys. It prefers "itunes" for the store link
 * and falls back to "itunesurl". build() passes all sixteen values to the constructor, which keeps
 * only twelve of them. Two songs are equal when both artist name and title are equal, and the hash
 * code is built from the same pair.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Song implements Serializable {

    /**
     * artistName and title come from getString, so songs built by fromJson never have them null.
     * The other text values default to "" when their key is missing.
     */
    public final String artistName;
    public final String title;
    public final String label;
    public final String coverBig;
    public final String cover;
    public final String showcaseDate;
    public final String radioDate;
    public final String trendImage;
    public final String trendImageLabel;
    public final String diffPos;
    public final String curPos;
    public final String itunesUrl;

    /**
     * getJSONArray throws when "items" is missing. An item without "artist" or "title" also
     * throws, and that discards the whole list, not just the one item.
     */
    public static ArrayList<Song> parseList(JSONObject object) throws JSONException {
        JSONArray items = object.getJSONArray("items");
        ArrayList<Song> songsList = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            songsList.add(Builder.fromJson(items.getJSONObject(i)).build());
        }
        return songsList;
    }

    // Only part of the values are kept: byDays, peakPos, prevPos and score are dropped
    private Song(String artistName,
                 String title,
                 String label,
                 String coverBig,
                 String cover,
                 String showcaseDate,
                 String radioDate,
                 String trendImage,
                 String trendImageLabel,
                 String diffPos,
                 String byDays,
                 String peakPos,
                 String curPos,
                 String prevPos,
                 String score,
                 String itunesUrl) {
        this.artistName = artistName;
        this.title = title;
        this.label = label;
        this.coverBig = coverBig;
        this.cover = cover;
        this.showcaseDate = showcaseDate;
        this.radioDate = radioDate;
        this.trendImage = trendImage;
        this.trendImageLabel = trendImageLabel;
        this.diffPos = diffPos;
        this.curPos = curPos;
        this.itunesUrl = itunesUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Song song = (Song) o;
        // Assumes artistName and title are non-null. fromJson guarantees this, but a builder made
        // through Builder.of with null values does not.
        return artistName.equals(song.artistName) && title.equals(song.title);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier mix of the two values that equals compares. For example, artist
        // hash 5 and title hash 2 give 31 * 5 + 2 = 157.
        int result = artistName.hashCode();
        result = 31 * result + title.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Unlike the other model classes, this text is built again on every call and is not
        // cached.
        return "Song{" +
                "artistName='" + artistName + '\'' +
                ", title='" + title + '\'' +
                ", label='" + label + '\'' +
                ", cur pos='" + curPos + '\'' +
                '}';
    }

    /**
     * The static type Builder.
     */
    public static class Builder {
        private String artistName;
        private String title;
        private String label;
        private String coverBig;
        private String cover;
        private String showcaseDate;
        private String radioDate;
        private String trendImage;
        private String trendImageLabel;
        private String diffPos;
        private String byDays;
        private String peakPos;
        private String curPos;
        private String prevPos;
        private String score;
        private String itunesUrl;

        /**
         * Package-private, so code outside this package starts a builder through of or fromJson.
         */
        Builder(String artistName, String title) {
            this.artistName = artistName;
            this.title = title;
        }

        public static Builder of(String artistName, String title) {
            return new Builder(artistName, title);
        }

        public static Builder fromJson(JSONObject jo) throws JSONException {
            // getString throws JSONException when either key is missing. This is why fromJson,
            // unlike the ChartRecord version, declares that exception.
            Builder builder = Builder.of(jo.getString("artist"), jo.getString("title"));
            builder.setLabel(jo.optString("label"));
            builder.setCoverBig(jo.optString("coverbig"));
            builder.setCover(jo.optString("cover"));
            builder.setRadioDate(jo.optString("radiodate"));
            builder.setShowcaseDate(jo.optString("showcasedate"));
            builder.setTrendImage(jo.optString("trendimage"));
            builder.setTrendImageLabel(jo.optString("trendimagelabel"));
            builder.setDiffPos(jo.optString("diffpos"));
            builder.setByDays(jo.optString("bydays"));
            builder.setPeakPos(jo.optString("peakpos"));
            builder.setCurPos(jo.optString("curpos"));
            builder.setPrevPos(jo.optString("prevpos"));
            builder.setScore(jo.optString("score"));
            // If "itunes" is missing or "", the value of "itunesurl" is used instead. When both
            // are missing, the result is "".
            String itunesUrl = jo.optString("itunes");
            if (itunesUrl.equals("")) {
                itunesUrl = jo.optString("itunesurl");
            }
            builder.setItunesUrl(itunesUrl);
            return builder;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setCoverBig(String coverBig) {
            this.coverBig = coverBig;
            return this;
        }

        public Builder setCover(String cover) {
            this.cover = cover;
            return this;
        }

        public Builder setShowcaseDate(String showcaseDate) {
            this.showcaseDate = showcaseDate;
            return this;
        }

        public Builder setRadioDate(String radioDate) {
            this.radioDate = radioDate;
            return this;
        }

        public Builder setTrendImage(String trendImage) {
            this.trendImage = trendImage;
            return this;
        }

        public Builder setTrendImageLabel(String trendImageLabel) {
            this.trendImageLabel = trendImageLabel;
            return this;
        }

        public Builder setDiffPos(String diffPos) {
            this.diffPos = diffPos;
            return this;
        }

        public Builder setByDays(String byDays) {
            this.byDays = byDays;
            return this;
        }

        public Builder setPeakPos(String peakPos) {
            this.peakPos = peakPos;
            return this;
        }

        public Builder setCurPos(String curPos) {
            this.curPos = curPos;
            return this;
        }

        public Builder setPrevPos(String prevPos) {
            this.prevPos = prevPos;
            return this;
        }

        public Builder setScore(String score) {
            this.score = score;
            return this;
        }

        public Builder setItunesUrl(String itunesUrl) {
            this.itunesUrl = itunesUrl;
            return this;
        }

        /**
         * All arguments are Strings, so the order must match the constructor exactly. Some of
         * these values are dropped there.
         */
        public Song build() {
            return new Song(artistName, title, label, coverBig, cover, showcaseDate, radioDate, trendImage,
                    trendImageLabel, diffPos, byDays, peakPos, curPos, prevPos, score, itunesUrl);
        }
    }

}
