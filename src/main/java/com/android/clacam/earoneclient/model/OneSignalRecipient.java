/*
 * Carries a reply made of a top-level success flag, message and time, plus seven profile fields
 * taken from an optional nested "result" object. Builder.fromJson reads the top level and copies
 * the nested fields only when "result" is an object; build then produces the immutable value. The
 * constructor is private, so the builder is the only way to create one. Equality and hashing look
 * only at success, message and time, so two replies for different users with the same status and
 * time compare equal. toString caches its result in cachedString.
 */
package com.android.clacam.earoneclient.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneSignalRecipient implements Serializable {

    public final Boolean success;

    public final String message;

    public final String time;

    public final String userId;

    public final String email;

    public final String firstName;

    public final String lastName;

    public final String idOneSignal;

    public final String recipientPhoneNumber;

    public final String daysAllowed;

    /**
     * Filled on the first toString call. It is public, not final and not transient, so it can be
     * reassigned from outside and is written out on serialization.
     */
    public String cachedString;


    private OneSignalRecipient(Boolean success, String message, String time, String userId, String email, String firstName, String lastName, String idOneSignal, String recipientPhoneNumber, String daysAllowed) {
        this.success = success;
        this.message = message;
        this.time = time;
        this.userId = userId;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.idOneSignal = idOneSignal;
        this.recipientPhoneNumber = recipientPhoneNumber;
        this.daysAllowed = daysAllowed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OneSignalRecipient other = (OneSignalRecipient) o;
        // success is a Boolean object compared with equals, so a null flag matches only another
        // null.
        if (success != null ? !success.equals(other.success) : other.success != null) return false;
        if (message != null ? !message.equals(other.message) : other.message != null) return false;
        return time != null ? time.equals(other.time) : other.time == null;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only success, message and time. The seven profile fields do
        // not affect the hash.
        int result = success != null ? success.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        if (cachedString == null) {
            cachedString = "OneSignalRecipient{" +
                    "success=" + success +
                    ", message='" + message + '\'' +
                    ", time='" + time + '\'' +
                    ", userId='" + userId + '\'' +
                    ", email='" + email + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", lastName='" + lastName + '\'' +
                    ", idOneSignal='" + idOneSignal + '\'' +
                    ", recipientPhoneNumber='" + recipientPhoneNumber + '\'' +
                    ", daysAllowed='" + daysAllowed + '\'' +
                    '}';
        }
        return cachedString;
    }

    public static class Builder {

        private Boolean success;
        private String message;
        private String time;
        private String userId;
        private String email;
        private String firstName;
        private String lastName;
        private String idOneSignal;
        private String recipientPhoneNumber;
        private String daysAllowed;

        Builder(Boolean success, String message, String time) {
            this.success = success;
            this.message = message;
            this.time = time;
        }

        public static Builder of(Boolean success, String message, String time) {
            return new Builder(success, message, time);
        }

        public static Builder fromJson(JSONObject jsonObject) throws JSONException {
            // Every top-level read is optional: a missing "success" becomes false, and a missing
            // "message" or "time" becomes an empty string, so absent keys here never throw.
            Builder oneSignalRecipient = Builder.of(jsonObject.optBoolean("success"), jsonObject.optString("message"), jsonObject.optString("time"));
            // optJSONObject returns null when "result" is absent or not an object, and the seven
            // profile fields then stay null. When "result" is present but lacks a key, that field
            // becomes an empty string instead.
            JSONObject jsonResult = jsonObject.optJSONObject("result");
            if (jsonResult != null) {
                // The Italian keys map as follows: idutente to userId, nome to firstName, cognome
                // to lastName, recipient to recipientPhoneNumber and giorniconsentiti to
                // daysAllowed.
                oneSignalRecipient.withUserId(jsonResult.optString("idutente"));
                oneSignalRecipient.withIdOneSignal(jsonResult.optString("idonesignal"));
                oneSignalRecipient.withEmail(jsonResult.optString("email"));
                oneSignalRecipient.withFirstName(jsonResult.optString("nome"));
                oneSignalRecipient.withLastName(jsonResult.optString("cognome"));
                oneSignalRecipient.withRecipientPhoneNumber(jsonResult.optString("recipient"));
                oneSignalRecipient.withDaysAllowed(jsonResult.optString("giorniconsentiti"));
            }
            return oneSignalRecipient;
        }

        public Builder withDaysAllowed(String daysAllowed) {
            this.daysAllowed = daysAllowed;
            return this;
        }

        public OneSignalRecipient build() {
            return new OneSignalRecipient(success, message, time, userId, email, firstName, lastName, idOneSignal, recipientPhoneNumber, daysAllowed);
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withIdOneSignal(String idOneSignal) {
            this.idOneSignal = idOneSignal;
            return this;
        }

        public Builder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder withRecipientPhoneNumber(String recipientPhoneNumber) {
            this.recipientPhoneNumber = recipientPhoneNumber;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
