/*
 * Represents one entry of a records response, keeping song, artist, label, counts and dates as
 * strings. There are two entry points. parseList expects an object that already holds "records".
 * parseResponse first unwraps the success, message and result envelope, and can return an empty
 * list, null or a parsed list. Both pass each record to Builder.fromJson, which reads every key
 * with optString, and then to build, which calls the private constructor. Equality and hashing use
 * playonId alone, and toString is cached in cachedString.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RealTimeRecord implements Serializable {

    public final String playonId;

    public final String songId;

    public final String pos;

    public final String artist;

    public final String title;

    public final String label;

    public final String coverUrl;

    public final String spins;

    public final String score;

    public final String radioDate;

    public final String firstPlay;

    public final String songAliasId;

    public final String broadcasterName;

    public final String dataPlay;

    /**
     * Holds the toString text once it is first built. It is public and not transient, so it can be
     * overwritten from outside and is serialized with the record.
     */
    public String cachedString;

    /**
     * Private, so instances are created only through Builder.build.
     */
    private RealTimeRecord(String playonId, String songId, String pos, String artist, String title, String label, String coverUrl, String spins, String score, String radioDate, String firstPlay, String songAliasId, String broadcasterName, String dataPlay) {
        this.playonId = playonId;
        this.songId = songId;
        this.pos = pos;
        this.artist = artist;
        this.title = title;
        this.label = label;
        this.coverUrl = coverUrl;
        this.spins = spins;
        this.score = score;
        this.radioDate = radioDate;
        this.firstPlay = firstPlay;
        this.songAliasId = songAliasId;
        this.broadcasterName = broadcasterName;
        this.dataPlay = dataPlay;
    }

    public static ArrayList<RealTimeRecord> parseList(JSONObject jsonObject) throws JSONException {
        // Unlike parseResponse, this takes the inner object directly and checks no success flag. A
        // missing "records" array throws JSONException.
        JSONArray records = jsonObject.getJSONArray("records");
        ArrayList<RealTimeRecord> realTimeRecordList = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            RealTimeRecord realTimeRecord = Builder.fromJson(records.getJSONObject(i)).build();
            realTimeRecordList.add(realTimeRecord);
        }
        return realTimeRecordList;
    }

    public static ArrayList<RealTimeRecord> parseResponse(JSONObject jsonObject) throws JSONException {
        // optBoolean returns a primitive that is boxed here, so success is never null and the
        // unboxing below cannot throw. A missing flag reads as false, and a missing message reads
        // as an empty string.
        Boolean success = jsonObject.optBoolean("success");
        String message = jsonObject.optString("message");
        // There are three outcomes. A successful reply with message "no records" returns an empty
        // list, and a failed reply with "login required" returns null. Every other case falls
        // through to parsing. For example, success false with message "timeout" does not return
        // early, so it needs a "result" object or JSONException is thrown. Callers have to treat
        // null and an empty list as different results.
        if (success && message.equals("no records")) {
            return new ArrayList<>();
        } else if (!success && message.equals("login required")) {
            return null;
        } else {
            // Both "result" and "records" are required here, and a missing one throws
            // JSONException.
            JSONObject result = jsonObject.getJSONObject("result");
            JSONArray records = result.getJSONArray("records");
            ArrayList<RealTimeRecord> realTimeRecordList = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                RealTimeRecord realTimeRecord = Builder.fromJson(records.getJSONObject(i)).build();
                realTimeRecordList.add(realTimeRecord);
            }
            return realTimeRecordList;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RealTimeRecord other = (RealTimeRecord) o;
        // Only playonId decides equality. fromJson reads it with optString, so every record
        // lacking "PlayonId" gets an empty string; all such records compare equal and collapse to
        // one in a set.
        return Objects.equals(playonId, other.playonId);
    }

    @Override
    public int hashCode() {
        // Objects.hash with one argument gives 31 plus playonId.hashCode(), or 31 when the id is
        // null, which agrees with equals.
        return Objects.hash(playonId);
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            // Built only from final fields, so computing it once stays valid unless cachedString
            // is reassigned.
            cachedString = "RealTimeRecord{" +
                    "playonId='" + playonId + '\'' +
                    ", songId='" + songId + '\'' +
                    ", pos='" + pos + '\'' +
                    ", artist='" + artist + '\'' +
                    ", title='" + title + '\'' +
                    ", label='" + label + '\'' +
                    ", coverUrl='" + coverUrl + '\'' +
                    ", spins='" + spins + '\'' +
                    ", score='" + score + '\'' +
                    ", radioDate='" + radioDate + '\'' +
                    ", firstPlay='" + firstPlay + '\'' +
                    ", songAliasId='" + songAliasId + '\'' +
                    ", broadcasterName='" + broadcasterName + '\'' +
                    ", dataPlay='" + dataPlay + '\'' +
                    '}';
        }
        return cachedString;
    }

    public static class Builder {

        private String playonId;
        private String songId;
        private String pos;
        private String artist;
        private String title;
        private String label;
        private String coverUrl;
        private String spins;
        private String score;
        private String radioDate;
        private String firstPlay;
        private String songAliasId;
        private String broadcasterName;
        private String dataPlay;

        Builder(String playonId) {
            this.playonId = playonId;
        }

        public static Builder of(String playonId) {
            return new Builder(playonId);
        }

        /**
         * No key is required and no read here throws: each of the fourteen fields, PlayonId
         * included, becomes an empty string when its key is missing. Keys are matched
         * case-sensitively against the capitalized names of the response.
         */
        public static Builder fromJson(JSONObject jsonObject) {
            Builder record = Builder.of(jsonObject.optString("PlayonId"));
            record.withSongId(jsonObject.optString("SongId"));
            record.withPos(jsonObject.optString("Pos"));
            record.withArtist(jsonObject.optString("Artist"));
            record.withTitle(jsonObject.optString("Title"));
            record.withLabel(jsonObject.optString("Label"));
            record.withCoverUrl(jsonObject.optString("CoverUrl"));
            record.withSpins(jsonObject.optString("Spins"));
            record.withScore(jsonObject.optString("Score"));
            record.withRadioDate(jsonObject.optString("RadioDate"));
            record.withFirstPlay(jsonObject.optString("FirstPlay"));
            record.withSongAliasId(jsonObject.optString("SongAliasId"));
            record.withBroadcasterName(jsonObject.optString("BroadcasterName"));
            record.withDataPlay(jsonObject.optString("DataPlay"));
            return record;
        }

        public Builder withArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public RealTimeRecord build() {
            return new RealTimeRecord(playonId, songId, pos, artist, title, label, coverUrl, spins, score, radioDate, firstPlay, songAliasId, broadcasterName, dataPlay);
        }

        public Builder withBroadcasterName(String broadcasterName) {
            this.broadcasterName = broadcasterName;
            return this;
        }

        public Builder withCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
            return this;
        }

        public Builder withDataPlay(String dataPlay) {
            this.dataPlay = dataPlay;
            return this;
        }

        public Builder withFirstPlay(String firstPlay) {
            this.firstPlay = firstPlay;
            return this;
        }

        public Builder withLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder withPos(String pos) {
            this.pos = pos;
            return this;
        }

        public Builder withRadioDate(String radioDate) {
            this.radioDate = radioDate;
            return this;
        }

        public Builder withScore(String score) {
            this.score = score;
            return this;
        }

        public Builder withSongAliasId(String songAliasId) {
            this.songAliasId = songAliasId;
            return this;
        }

        public Builder withSongId(String songId) {
            this.songId = songId;
            return this;
        }

        public Builder withSpins(String spins) {
            this.spins = spins;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
