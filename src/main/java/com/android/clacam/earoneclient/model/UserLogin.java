package com.android.clacam.earoneclient.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a login call: the status fields from the top level plus profile fields from "result".
 */
public final class UserLogin implements Serializable {

    public final Boolean success;
    public final String message;
    public final String time;
    public final String email;
    public final String userId;
    public final String userName;
    public final String firstName;
    public final String lastName;
    public final String broadcastName;
    public final String companyName;
    public final String endDate;
    public final String ip;
    public final String webClient;

    // Cache the ToString result
    public String cachedString;

    /**
     * Parse user login.
     *
     * @param jsonObject the json object
     * @return the user login
     */
    public static UserLogin parse(JSONObject jsonObject) throws JSONException {
        // Never throws. Absent or mistyped values fall back to defaults, and absent profile fields
        // stay null.
        return Builder.fromJson(jsonObject).build();
    }

    private UserLogin(
            Boolean success,
            String message,
            String time,
            String email,
            String userId,
            String userName,
            String firstName,
            String lastName,
            String broadcastName,
            String companyName,
            String endDate,
            String ip,
            String webClient) {
        this.success = success;
        this.message = message;
        this.time = time;
        this.email = email;
        this.userId = userId;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.broadcastName = broadcastName;
        this.companyName = companyName;
        this.endDate = endDate;
        this.ip = ip;
        this.webClient = webClient;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserLogin that = (UserLogin) o;

        // Equality uses only userId, success and time. Message and the profile fields are ignored.
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        if (success != null ? !success.equals(that.success) : that.success != null) return false;
        return time != null ? time.equals(that.time) : that.time == null;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, each null hashing to 0, so equal logins hash
        // alike.
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + (success != null ? success.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Computed once. Every shown field is final, so the cached text does not go stale.
        if (cachedString == null) {
            cachedString = "UserLogin{" +
                    "success=" + success +
                    ", message='" + message + '\'' +
                    ", time='" + time + '\'' +
                    ", email='" + email + '\'' +
                    ", userId='" + userId + '\'' +
                    ", userName='" + userName + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", lastName='" + lastName + '\'' +
                    ", broadcastName='" + broadcastName + '\'' +
                    ", companyName='" + companyName + '\'' +
                    ", endDate='" + endDate + '\'' +
                    ", ip='" + ip + '\'' +
                    ", webClient='" + webClient + '\'' +
                    '}';
        }

        return cachedString;
    }

    /**
     * The type Builder.
     */
    public static class Builder {
        private Boolean success;
        private String message;
        private String time;
        private String email;
        private String userId;
        private String userName;
        private String firstName;
        private String lastName;
        private String broadcastName;
        private String companyName;
        private String endDate;
        private String ip;
        private String webClient;

        Builder(Boolean success, String message, String time) {
            this.success = success;
            this.message = message;
            this.time = time;
        }

        /**
         * Static Builder instantiator
         *
         * @param success the success
         * @param message the message
         * @param time    the time
         * @return the builder
         */
        public static Builder of(Boolean success, String message, String time) {
            return new Builder(success, message, time);
        }

        /**
         * Named constructor
         *
         * @param jo the jo
         * @return the builder
         */
        public static Builder fromJson(JSONObject jo) {
            // success is false when the key is absent or not a boolean, so success is never null
            // after fromJson. message and time fall back to "".
            Builder builder = Builder.of(
                    jo.optBoolean("success", false),
                    jo.optString("message"),
                    jo.optString("time")
            );
            // If "result" is absent or not an object, every profile field stays null, including
            // userId. equals and hashCode allow for that.
            JSONObject resultNode = jo.optJSONObject("result");
            if (resultNode != null) {
                // Keys are read exactly as written, "Email" capitalised and the rest snake_case. A
                // different case reads a different key and gives "".
                builder.setEmail(resultNode.optString("Email"));
                builder.setUserId(resultNode.optString("user_id"));
                builder.setUserName(resultNode.optString("username"));
                builder.setFirstName(resultNode.optString("first_name"));
                builder.setLastName(resultNode.optString("last_name"));
                builder.setBroadcastName(resultNode.optString("broadcast_name"));
                builder.setCompanyName(resultNode.optString("company_name"));
                builder.setEndDate(resultNode.optString("end_date"));
                builder.setIp(resultNode.optString("ip"));
                builder.setWebClient(resultNode.optString("web_client"));
            }
            return builder;
        }

        /**
         * Set email.
         *
         * @param email the email
         * @return the builder
         */
        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        /**
         * Set user id
         *
         * @param userId the user id
         * @return the builder
         */
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Sets user name.
         *
         * @param username the username
         * @return the builder
         */
        public Builder setUserName(String username) {
            this.userName = username;
            return this;
        }

        /**
         * Sets first name.
         *
         * @param firstName the first name
         * @return the builder
         */
        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        /**
         * Sets last name.
         *
         * @param lastName the last name
         * @return the builder
         */
        public Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * Sets broadcaster name.
         *
         * @param broadcastName the broadcast name
         * @return the builder
         */
        public Builder setBroadcastName(String broadcastName) {
            this.broadcastName = broadcastName;
            return this;
        }

        /**
         * Sets company name.
         *
         * @param companyName the company name
         * @return the builder
         */
        public Builder setCompanyName(String companyName) {
            this.companyName = companyName;
            return this;
        }

        /**
         * Sets end date.
         *
         * @param endDate the end date
         * @return the builder
         */
        public Builder setEndDate(String endDate) {
            this.endDate = endDate;
            return this;
        }

        /**
         * Sets ip.
         *
         * @param ip the ip
         * @return the builder
         */
        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        /**
         * Sets web client.
         *
         * @param webClient the web client
         * @return the builder
         */
        public Builder setWebClient(String webClient) {
            this.webClient = webClient;
            return this;
        }


        /**
         * Generates and returns a UserLogin
         *
         * @return the user login
         */
        public UserLogin build() {
            // Most arguments are Strings, so the order must match the constructor parameters
            // exactly; a swap compiles silently.
            return new UserLogin
                    (
                            success, message, time, email, userId, userName, firstName, lastName, broadcastName, companyName, endDate, ip, webClient
                    );
        }
    }
}
