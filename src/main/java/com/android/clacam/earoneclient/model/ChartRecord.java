/*
 * Turns a chart response into immutable track entries. parseList walks the "tracks" array under
 * "result" and hands each element to Builder.fromJson, which copies the top-level counters and,
 * when there is one, the nested "track" object. build() then passes everything to the private
 * constructor. getExtraInfo and getStartDate read sibling values from the same "result" object.
 * Two entries are equal when their songId is equal, whatever their other values. toString builds
 * its text once and keeps it in cachedString.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values are kept as the JSON text that fromJson reads, not as numbers, so a counter such as
 * spinsNow holds text like "42" or "". Only trend is numeric.
 */
public final class ChartRecord implements Serializable {

    public final String exhibitionDay;
    public final String spinsNow;
    /**
     * When it comes through setScoreNow, this holds "-" instead of null, "" or the text "null".
     * Records built without calling setScoreNow keep null here.
     */
    public final String scoreNow;
    public final String broadcasterId;
    public final String broadcasterCountNow;
    public final String lastDatePlay;
    public final String spinsBefore;
    public final String scoreBefore;
    public final String broadcasterCountBefore;
    public final String spinsDiff;
    public final String scoreDiff;
    public final String broadcasterCountDiff;
    public final String position;
    /**
     * fromJson stores 0.0 here when "trend" is missing or cannot be read as a number.
     */
    public final Double trend;
    /**
     * This value and the ones below it, up to label, come from the nested "track" object. They
     * stay null, not "", when fromJson finds no such object.
     */
    public final String isNew;
    public final String isHit;
    public final String artist;
    public final String artistPhotoUrl100;
    public final String artistPhotoUrl400;
    public final String title;
    public final String radioDate;
    public final String songId;
    public final String songAliasId;
    public final String artworkUrl100;
    public final String artworkUrl200;
    public final String artworkUrl400;
    public final String artworkUrl1000;
    public final String label;

    // Cache the ToString result
    public String cachedString;

    /**
     * getJSONObject and getJSONArray throw JSONException when "result" or "tracks" is missing or
     * has the wrong type, and then no list is returned at all. An empty array gives an empty list.
     * Entries keep the order of the array.
     */
    public static ArrayList<ChartRecord> parseList(JSONObject jsonObject) throws JSONException {
        final JSONObject jo = jsonObject.getJSONObject("result");
        JSONArray jArray = jo.getJSONArray("tracks");
        ArrayList<ChartRecord> sanremoChartRecordsList = new ArrayList<>();
        for (int i = 0; i < jArray.length(); i++) {
            sanremoChartRecordsList.add(Builder.fromJson(jArray.getJSONObject(i)).build());
        }
        return sanremoChartRecordsList;
    }

    /**
     * Returns "" when "result" has no "extraInfo", because optString without a fallback defaults
     * to the empty string.
     */
    public static String getExtraInfo(JSONObject jsonObject) throws JSONException {
        final JSONObject jo = jsonObject.getJSONObject("result");
        return jo.optString("extraInfo");
    }

    /**
     * Unlike getExtraInfo, this passes null as the fallback, so a missing "startDate" comes back
     * as null rather than "". Callers must check for null.
     */
    public static String getStartDate(JSONObject jsonObject) throws JSONException {
        final JSONObject jo = jsonObject.getJSONObject("result");
        return jo.optString("startDate", null);
    }

    // artistUrl is accepted but not kept
    private ChartRecord(
            String exhibitionDay,
            String spinsNow,
            String scoreNow,
            String broadcasterId,
            String broadcasterCountNow,
            String lastDatePlay,
            String spinsBefore,
            String scoreBefore,
            String broadcasterCountBefore,
            String spinsDiff,
            String scoreDiff,
            String broadcasterCountDiff,
            String position,
            Double trend,
            String isNew,
            String isHit,
            String artist,
            String artistUrl,
            String artistPhotoUrl100,
            String artistPhotoUrl400,
            String title,
            String radioDate,
            String songId,
            String songAliasId,
            String artworkUrl100,
            String artworkUrl200,
            String artworkUrl400,
            String artworkUrl1000,
            String label) {
        this.exhibitionDay = exhibitionDay;
        this.spinsNow = spinsNow;
        this.scoreNow = scoreNow;
        this.broadcasterId = broadcasterId;
        this.broadcasterCountNow = broadcasterCountNow;
        this.lastDatePlay = lastDatePlay;
        this.spinsBefore = spinsBefore;
        this.scoreBefore = scoreBefore;
        this.broadcasterCountBefore = broadcasterCountBefore;
        this.spinsDiff = spinsDiff;
        this.scoreDiff = scoreDiff;
        this.broadcasterCountDiff = broadcasterCountDiff;
        this.position = position;
        this.trend = trend;
        this.isNew = isNew;
        this.isHit = isHit;
        this.artist = artist;
        this.artistPhotoUrl100 = artistPhotoUrl100;
        this.artistPhotoUrl400 = artistPhotoUrl400;
        this.title = title;
        this.radioDate = radioDate;
        this.songId = songId;
        this.songAliasId = songAliasId;
        this.artworkUrl100 = artworkUrl100;
        this.artworkUrl200 = artworkUrl200;
        this.artworkUrl400 = artworkUrl400;
        this.artworkUrl1000 = artworkUrl1000;
        this.label = label;
    }

    /**
     * Only songId is compared. A record from fromJson always has a non-null songId, because
     * optString gives "" for a missing key and "null" for a JSON null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChartRecord chartRecord = (ChartRecord) o;
        return songId.equals(chartRecord.songId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single value that equals compares, so equal records land in the same
        // hash bucket.
        return songId.hashCode();
    }

    @Override
    public String toString() {
        // Every field shown in the text is final, so the text built on the first call still
        // matches the record on later calls. The labels use the "brodcaster" spelling of the JSON
        // keys.
        if (cachedString == null) {
            cachedString = "SanremoChartRecord{" +
                    "spinsNow='" + spinsNow + '\'' +
                    ", scoreNow='" + scoreNow + '\'' +
                    ", broadcasterId='" + broadcasterId + '\'' +
                    ", brodcasterCountNow='" + broadcasterCountNow + '\'' +
                    ", lastDatePlay='" + lastDatePlay + '\'' +
                    ", spinsBefore='" + spinsBefore + '\'' +
                    ", scoreBefore='" + scoreBefore + '\'' +
                    ", brodcasterCountBefore='" + broadcasterCountBefore + '\'' +
                    ", spinsDiff='" + spinsDiff + '\'' +
                    ", scoreDiff='" + scoreDiff + '\'' +
                    ", brodcasterCountDiff='" + broadcasterCountDiff + '\'' +
                    ", position='" + position + '\'' +
                    ", trend='" + trend + '\'' +
                    ", isNew='" + isNew + '\'' +
                    ", isHit='" + isHit + '\'' +
                    ", artist='" + artist + '\'' +
                    ", artistPhotoUrl100='" + artistPhotoUrl100 + '\'' +
                    ", artistPhotoUrl400='" + artistPhotoUrl400 + '\'' +
                    ", title='" + title + '\'' +
                    ", radioDate='" + radioDate + '\'' +
                    ", songId='" + songId + '\'' +
                    ", songAliasId='" + songAliasId + '\'' +
                    ", artworkUrl100='" + artworkUrl100 + '\'' +
                    ", artworkUrl200='" + artworkUrl200 + '\'' +
                    ", artworkUrl400='" + artworkUrl400 + '\'' +
                    ", artworkUrl1000='" + artworkUrl1000 + '\'' +
                    ", label='" + label + '\'' +
                    '}';
        }

        return cachedString;
    }

    /**
     * The static type Builder.
     */
    public static class Builder {
        /**
         * Each value starts as null and stays null unless its setter is called. The one exception
         * is songId, which the constructor sets. artistUrl is collected here even though the
         * record does not keep it.
         */
        private String exhibitionDay, spinsNow, scoreNow, broadcasterId, broadcasterCountNow, lastDatePlay,
                spinsBefore, scoreBefore, broadcasterCountBefore, spinsDiff, scoreDiff, broadcasterCountDiff,
                position, isNew, isHit, artist, artistUrl, artistPhotoUrl100, artistPhotoUrl400, title, radioDate,
                songId, songAliasId, artworkUrl100, artworkUrl200, artworkUrl400, artworkUrl1000, label;
        private Double trend;

        /**
         * Package-private, so code outside this package starts a builder through forSongId or
         * fromJson.
         */
        Builder(String songId) {
            this.songId = songId;
        }

        public static Builder forSongId(String songId) {
            return new Builder(songId);
        }

        public static Builder fromJson(JSONObject jo) {
            // optString yields "" when "songId" is absent, so a record is still built, with an
            // empty id. Records with an empty id then count as equal to one another.
            Builder builder = Builder.forSongId(jo.optString("songId"));
            builder.setExhibitionDay(jo.optString("exhibitionDay"));
            builder.setSpinsNow(jo.optString("spinsNow"));
            builder.setScoreNow(jo.optString("scoreNow"));
            builder.setBroadcasterId(jo.optString("broadcasterId"));
            // The JSON keys are spelled "brodcaster…", unlike the setter names. Changing the key
            // text here would leave these counts at "".
            builder.setBroadcasterCountNow(jo.optString("brodcasterCountNow"));
            builder.setLastDatePlay(jo.optString("lastDatePlay"));
            builder.setSpinsBefore(jo.optString("spinsBefore"));
            builder.setScoreBefore(jo.optString("scoreBefore"));
            builder.setBroadcasterCountBefore(jo.optString("brodcasterCountBefore"));
            builder.setSpinsDiff(jo.optString("spinsDiff"));
            builder.setScoreDiff(jo.optString("scoreDiff"));
            builder.setBroadcasterCountDiff(jo.optString("brodcasterCountDiff"));
            builder.setPosition(jo.optString("position"));
            // optDouble returns the 0.0 fallback for a missing key and for text that does not
            // parse as a number. For example, "abc" gives 0.0, while "1.5" gives 1.5.
            builder.setTrend(jo.optDouble("trend", 0.0));

            // optJSONObject returns null when "track" is missing or is not an object. In that case
            // every track-level setter is skipped.
            JSONObject track = jo.optJSONObject("track");
            if (track != null) {
                builder.setIsNew(track.optString("isNew"));
                builder.setIsHit(track.optString("isHit"));
                builder.setArtist(track.optString("artist"));
                builder.setArtistUrl(track.optString("artistUrl"));
                // Inside "track", an "artistPhotoUrl" or "artworkUrl" that is missing or not an
                // object reads as an empty one, so its sizes give "".
                JSONObject photo = track.optJSONObject("artistPhotoUrl") != null ? track.optJSONObject("artistPhotoUrl") : new JSONObject();
                JSONObject artwork = track.optJSONObject("artworkUrl") != null ? track.optJSONObject("artworkUrl") : new JSONObject();
                // The image sizes are keys such as "100" and "400" inside the photo and artwork
                // objects. A size that is absent gives "".
                builder.setArtistPhotoUrl100(photo.optString("100"));
                builder.setArtistPhotoUrl400(photo.optString("400"));
                builder.setTitle(track.optString("title"));
                builder.setRadioDate(track.optString("radioDate"));
                builder.setSongAliasId(track.optString("songAliasId"));
                builder.setArtworkUrl100(artwork.optString("100"));
                builder.setArtworkUrl200(artwork.optString("200"));
                builder.setArtworkUrl400(artwork.optString("400"));
                builder.setArtworkUrl1000(artwork.optString("1000"));
                builder.setLabel(track.optString("label"));
            }

            return builder;
        }

        public Builder setExhibitionDay(String exhibitionDay) {
            this.exhibitionDay = exhibitionDay;
            return this;
        }

        public Builder setSpinsNow(String spinsNow) {
            this.spinsNow = spinsNow;
            return this;
        }

        public Builder setScoreNow(String scoreNow) {
            // A JSON null reaches this method as the text "null", because fromJson reads the value
            // with optString. Examples: "87" is kept; "", "null" and a null argument each become
            // "-". Text made only of spaces is kept as it is.
            this.scoreNow = scoreNow != null && !scoreNow.equals("null") && !scoreNow.equals("") ? scoreNow : "-";
            return this;
        }

        public Builder setBroadcasterId(String broadcasterId) {
            this.broadcasterId = broadcasterId;
            return this;
        }

        public Builder setBroadcasterCountNow(String broadcasterCountNow) {
            this.broadcasterCountNow = broadcasterCountNow;
            return this;
        }

        public Builder setLastDatePlay(String lastDatePlay) {
            this.lastDatePlay = lastDatePlay;
            return this;
        }

        public Builder setSpinsBefore(String spinsBefore) {
            this.spinsBefore = spinsBefore;
            return this;
        }

        public Builder setScoreBefore(String scoreBefore) {
            this.scoreBefore = scoreBefore;
            return this;
        }

        public Builder setBroadcasterCountBefore(String broadcasterCountBefore) {
            this.broadcasterCountBefore = broadcasterCountBefore;
            return this;
        }

        public Builder setSpinsDiff(String spinsDiff) {
            this.spinsDiff = spinsDiff;
            return this;
        }

        public Builder setScoreDiff(String scoreDiff) {
            this.scoreDiff = scoreDiff;
            return this;
        }

        public Builder setBroadcasterCountDiff(String broadcasterCountDiff) {
            this.broadcasterCountDiff = broadcasterCountDiff;
            return this;
        }

        public Builder setPosition(String position) {
            this.position = position;
            return this;
        }

        public Builder setTrend(Double trend) {
            this.trend = trend;
            return this;
        }

        public Builder setIsNew(String isNew) {
            this.isNew = isNew;
            return this;
        }

        public Builder setIsHit(String isHit) {
            this.isHit = isHit;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setArtistUrl(String artistUrl) {
            this.artistUrl = artistUrl;
            return this;
        }

        public Builder setArtistPhotoUrl100(String artistPhotoUrl100) {
            this.artistPhotoUrl100 = artistPhotoUrl100;
            return this;
        }

        public Builder setArtistPhotoUrl400(String artistPhotoUrl400) {
            this.artistPhotoUrl400 = artistPhotoUrl400;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setRadioDate(String radioDate) {
            this.radioDate = radioDate;
            return this;
        }

        public Builder setSongAliasId(String songAliasId) {
            this.songAliasId = songAliasId;
            return this;
        }

        public Builder setArtworkUrl100(String artworkUrl100) {
            this.artworkUrl100 = artworkUrl100;
            return this;
        }

        public Builder setArtworkUrl200(String artworkUrl200) {
            this.artworkUrl200 = artworkUrl200;
            return this;
        }

        public Builder setArtworkUrl400(String artworkUrl400) {
            this.artworkUrl400 = artworkUrl400;
            return this;
        }

        public Builder setArtworkUrl1000(String artworkUrl1000) {
            this.artworkUrl1000 = artworkUrl1000;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * All arguments except trend are Strings, so the order must match the constructor exactly.
         * A swapped pair would still compile and would silently store values in the wrong fields.
         */
        public ChartRecord build() {
            return new ChartRecord(exhibitionDay, spinsNow, scoreNow, broadcasterId, broadcasterCountNow,
                    lastDatePlay, spinsBefore, scoreBefore, broadcasterCountBefore, spinsDiff, scoreDiff,
                    broadcasterCountDiff, position, trend, isNew, isHit, artist, artistUrl, artistPhotoUrl100,
                    artistPhotoUrl400, title, radioDate, songId, songAliasId, artworkUrl100, artworkUrl200,
                    artworkUrl400, artworkUrl1000, label);
        }
    }
}
