/*
 * Models one broadcaster entry and parses a response envelope of success, result and records into
 * a list of them. parseList checks the success flag, then passes each record object to
 * Builder.fromJson, whose setters collect the capitalized JSON keys before build produces the
 * immutable record. Values such as Priority, Spins and Score are kept as strings. Identity is the
 * broadcaster id alone, and toString is computed once and kept in cachedString.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BroadcasterRecord implements Serializable {

    public final String broadcasterId;

    public final String broadcasterName;

    public final String priority;

    public final String logoUrl;

    public final String viewOrder;

    public final String spins;

    public final String avgSpins;

    public final String score;

    /**
     * toString fills this on its first call. It is public and not final, so a value assigned from
     * outside is what toString returns from then on. It is not transient, so it is serialized
     * along with the record.
     */
    public String cachedString;

    public BroadcasterRecord(String broadcasterId, String broadcasterName, String priority, String logoUrl, String viewOrder, String spins, String avgSpins, String score) {
        this.broadcasterId = broadcasterId;
        this.broadcasterName = broadcasterName;
        this.priority = priority;
        this.logoUrl = logoUrl;
        this.viewOrder = viewOrder;
        this.spins = spins;
        this.avgSpins = avgSpins;
        this.score = score;
    }

    public static ArrayList<BroadcasterRecord> parseList(JSONObject jsonObject) throws JSONException {
        // getBoolean throws if "success" is missing, so the flag is required. A false value
        // returns an empty list at once, without reading "result".
        Boolean success = jsonObject.getBoolean("success");
        if (!success) {
            return new ArrayList<>();
        }
        // Reached only on success. "result" and its "records" array are then both required, and a
        // missing one throws JSONException.
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray records = result.getJSONArray("records");
        ArrayList<BroadcasterRecord> broadcasterRecordList = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            BroadcasterRecord broadcasterRecord = Builder.fromJson(records.getJSONObject(i)).build();
            broadcasterRecordList.add(broadcasterRecord);
        }
        return broadcasterRecordList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BroadcasterRecord other = (BroadcasterRecord) o;
        // Only broadcasterId decides equality, so two records with the same id but different spins
        // or score are equal and collapse to one entry in a HashSet. Objects.equals treats two
        // null ids as equal.
        return Objects.equals(broadcasterId, other.broadcasterId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(broadcasterId);
    }

    @Override
    public String toString() {
        // The text is built from final fields, so caching it once does not go stale as long as
        // cachedString itself is not reassigned.
        if (cachedString == null) {
            cachedString = "BroadcasterRecord{" +
                    "broadcasterId='" + broadcasterId + '\'' +
                    ", broadcasterName='" + broadcasterName + '\'' +
                    ", priority='" + priority + '\'' +
                    ", logoUrl='" + logoUrl + '\'' +
                    ", viewOrder='" + viewOrder + '\'' +
                    ", spins='" + spins + '\'' +
                    ", avgSpins='" + avgSpins + '\'' +
                    ", score='" + score + '\'' +
                    '}';
        }
        return cachedString;
    }

    public static class Builder {

        private String broadcasterId;
        private String broadcasterName;
        private String priority;
        private String logoUrl;
        private String viewOrder;
        private String spins;
        private String avgSpins;
        private String score;

        Builder(String broadcasterId) {
            this.broadcasterId = broadcasterId;
        }

        public static Builder fromJson(JSONObject jsonObject) throws JSONException {
            // BroadcasterId is the only required key and throws when absent. The other keys fall
            // back to empty strings through optString. Keys are matched case-sensitively, so
            // "broadcasterId" would not be found.
            Builder record = Builder.of(jsonObject.getString("BroadcasterId"));
            record.withBroadcasterName(jsonObject.optString("BroadcasterName"));
            record.withPriority(jsonObject.optString("Priority"));
            record.withLogoUrl(jsonObject.optString("LogoUrl"));
            record.withViewOrder(jsonObject.optString("ViewOrder"));
            record.withSpins(jsonObject.optString("Spins"));
            record.withAvgSpins(jsonObject.optString("AvgSpins"));
            record.withScore(jsonObject.optString("Score"));
            return record;
        }

        public static Builder of(String broadcasterId) {
            return new Builder(broadcasterId);
        }

        public Builder withAvgSpins(String avgSpins) {
            this.avgSpins = avgSpins;
            return this;
        }

        public BroadcasterRecord build() {
            return new BroadcasterRecord(broadcasterId, broadcasterName, priority, logoUrl, viewOrder, spins, avgSpins, score);
        }

        public Builder withBroadcasterName(String broadcasterName) {
            this.broadcasterName = broadcasterName;
            return this;
        }

        public Builder withLogoUrl(String logoUrl) {
            this.logoUrl = logoUrl;
            return this;
        }

        public Builder withPriority(String priority) {
            this.priority = priority;
            return this;
        }

        public Builder withScore(String score) {
            this.score = score;
            return this;
        }

        public Builder withSpins(String spins) {
            this.spins = spins;
            return this;
        }

        public Builder withViewOrder(String viewOrder) {
            this.viewOrder = viewOrder;
            return this;
        }
    }
}
