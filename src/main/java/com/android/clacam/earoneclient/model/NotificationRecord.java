/*
 * Holds one notification entry and parses the result.records array of a response into a list of
 * them. parseList walks the records, Builder.fromJson reads two required keys and two optional
 * ones, and build returns an immutable record. Equality compares all four fields, so two
 * notifications are equal only when recipient, send date, title and text all match. toString is
 * cached in cachedString after its first call.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationRecord implements Serializable {

    public final String recipientId;
    public final String sendDate;
    public final String alertTitle;
    public final String alertText;
    /**
     * Set on the first toString call and returned after that. It is public and not transient, so
     * it can be reassigned from outside and is serialized with the record.
     */
    public String cachedString;

    public NotificationRecord(String recipientId, String sendDate, String alertTitle, String alertText) {
        this.recipientId = recipientId;
        this.sendDate = sendDate;
        this.alertTitle = alertTitle;
        this.alertText = alertText;
    }

    public static ArrayList<NotificationRecord> parseList(JSONObject jsonObject) throws JSONException {
        // the flag must be present, but its value is not checked
        jsonObject.getBoolean("success");
        // Both "result" and its "records" array are required, and either one missing throws
        // JSONException. An empty array yields an empty list.
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray records = result.getJSONArray("records");
        ArrayList<NotificationRecord> notificationRecordList = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            NotificationRecord notificationRecord = Builder.fromJson(records.getJSONObject(i)).build();
            notificationRecordList.add(notificationRecord);
        }
        return notificationRecordList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotificationRecord other = (NotificationRecord) o;
        // Each field is compared null-safely: two nulls match, and a null against a non-null does
        // not.
        if (recipientId != null ? !recipientId.equals(other.recipientId) : other.recipientId != null) return false;
        if (sendDate != null ? !sendDate.equals(other.sendDate) : other.sendDate != null) return false;
        if (alertTitle != null ? !alertTitle.equals(other.alertTitle) : other.alertTitle != null) return false;
        return alertText != null ? alertText.equals(other.alertText) : other.alertText == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with null adding 0, so equal records
        // always hash alike.
        int result = recipientId != null ? recipientId.hashCode() : 0;
        result = 31 * result + (sendDate != null ? sendDate.hashCode() : 0);
        result = 31 * result + (alertTitle != null ? alertTitle.hashCode() : 0);
        result = 31 * result + (alertText != null ? alertText.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "NotificationRecord{" +
                    "sendDate='" + sendDate + '\'' +
                    ", recipientId='" + recipientId + '\'' +
                    ", alertTitle='" + alertTitle + '\'' +
                    ", alertText='" + alertText + '\'' +
                    '}';
        }
        return cachedString;
    }

    public static class Builder {

        private String alertTitle;
        private String alertText;
        private String recipientId;
        private String sendDate;

        Builder(String recipientId, String sendDate) {
            this.recipientId = recipientId;
            this.sendDate = sendDate;
        }

        public static Builder of(String recipientId, String sendDate) {
            return new Builder(recipientId, sendDate);
        }

        public static Builder fromJson(JSONObject jsonObject) throws JSONException {
            // "recipient" and "datainvio" are both required and fill recipientId and sendDate. The
            // alert title and text become empty strings when their keys are missing.
            Builder record = Builder.of(jsonObject.getString("recipient"), jsonObject.getString("datainvio"));
            record.withAlertTitle(jsonObject.optString("alerttitle"));
            record.withAlertText(jsonObject.optString("alerttext"));
            return record;
        }

        public Builder withAlertText(String alertText) {
            this.alertText = alertText;
            return this;
        }

        public NotificationRecord build() {
            return new NotificationRecord(recipientId, sendDate, alertTitle, alertText);
        }

        public Builder withAlertTitle(String alertTitle) {
            this.alertTitle = alertTitle;
            return this;
        }

    }
}
