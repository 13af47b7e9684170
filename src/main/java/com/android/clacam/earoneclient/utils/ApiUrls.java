/*
 * Builds the request URLs of the app's web API from one base address and fixed paths. Each public
 * method passes a path and its query parameters to url, which puts the base in front. The base is
 * read from a system property at call time, so a change to the property applies to every URL built
 * after it. Values are URL-encoded as UTF-8, null values are sent as empty, and lists of ids are
 * joined with commas before encoding.
 */
package com.android.clacam.earoneclient.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds the URL of every call the app makes to its web API. Values go into the query string
 * URL-encoded. The base address is the system property "earone.api.url", by default the server on
 * this machine.
 */
public class ApiUrls {

    /**
     * Read on every call rather than cached, so it can be set before the first URL is built or
     * changed between builds.
     */
    public static final String BASE_URL_PROPERTY = "earone.api.url";
    /**
     * The path is appended straight after the base, so the base must end with a slash, as this one
     * does.
     */
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    /**
     * The path on the base address, then the name and value pairs of the query string.
     */
    private static String url(String path, String... query) {
        // query holds names and values in turn, so it needs an even length; an odd one fails on
        // query[i + 1].
        StringBuilder url = new StringBuilder(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
        url.append(path);
        for (int i = 0; i < query.length; i += 2) {
            // Only values are encoded; names go in as written. For example, url("charts/week",
            // "genre", null, "limit", "20") gives the base followed by
            // charts/week?genre=&limit=20.
            url.append(i == 0 ? '?' : '&').append(query[i]).append('=').append(encode(query[i + 1]));
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder turns a space into + and a comma into %2C. UTF-8 is a charset every Java
            // runtime must support, so the catch is not reached on a standard runtime.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(List<String> ids) {
        // An empty list gives an empty string; the list 12, 34 gives 12,34, which is sent as
        // 12%2C34 once encoded.
        return TextUtils.join(",", ids);
    }

    public static String getLoginUrl(String username, String password) {
        return url("login", "username", username, "password", password);
    }

    public static String getLogoutUrl() {
        return url("logout");
    }

    public static String getAccountInfoUrl() {
        return url("account");
    }

    public static String getBannerUrl() {
        return url("banner");
    }

    public static String sanremoBannerUrl() {
        return url("sanremo/banner");
    }

    public static String featuredArtistsUrl() {
        return url("artists/featured");
    }

    public static String firstPlaysUrl() {
        return url("artists/firstplays");
    }

    public static String getNewsUrl() {
        return url("news");
    }

    public static String getShowcaseUrl() {
        return url("charts/showcase");
    }

    public static String getRadiodateUrl() {
        return url("charts/radiodate");
    }

    public static String getRealtimeUrl() {
        return url("charts/realtime");
    }

    public static String getWeekChartsUrl(String genre, Integer limit) {
        // The limit sets how many rows the server is asked for; the tests ask with 20 and with
        // 100.
        return url("charts/week", "genre", genre, "limit", String.valueOf(limit));
    }

    public static String getSanremoUrl() {
        return url("charts/sanremo");
    }

    public static String getSanremoNewUrl() {
        return url("charts/sanremo_new");
    }

    public static String getSearchSongsUrl(String artist, String title, String startDate, String endDate,
                                           String label, List<String> broadcasterIds, String maxResults) {
        // Every parameter is sent even when it has no value, because url writes a null value as an
        // empty one.
        return url("songs/search", "artist", artist, "title", title, "from", startDate, "to", endDate,
                "label", label, "broadcasters", join(broadcasterIds), "max", maxResults);
    }

    public static String getBroadcastersUrl() {
        return url("broadcasters");
    }

    public static String getBroadcasterGroupsUrl() {
        return url("broadcasters/groups");
    }

    public static String getWhoPlaysListUrl(String songId) {
        return url("songs/versions", "song", songId);
    }

    public static String getWhoPlaysSongsUrl(List<String> songIds, String startDate, String endDate) {
        return url("whoplays", "songs", join(songIds), "from", startDate, "to", endDate);
    }

    public static String getWhoPlaysDetailsUrl(List<String> songIds, List<String> broadcasterIds,
                                               String startDate, String endDate) {
        return url("whoplays/details", "songs", join(songIds), "broadcasters", join(broadcasterIds),
                "from", startDate, "to", endDate);
    }

    public static String getSongPositionUrl(String songId, String startDate, String endDate) {
        return url("songs/position", "song", songId, "from", startDate, "to", endDate);
    }

    public static String getNotificationsUrl(String playerId) {
        return url("notifications", "player", playerId);
    }

    public static String getSearchRecipientUrl(String playerId) {
        return url("recipients/search", "player", playerId);
    }

    public static String getDisableRecipientUrl(String playerId) {
        return url("recipients/disable", "player", playerId);
    }

    public static String enableNotificationsUrl(String playerId, String firstName, String lastName, String email,
                                                String phoneNumber, String timeStart, String timeEnd,
                                                String daysAllowed, String chosenSongs) {
        // All nine values go into the query string in the order listed, each encoded on its own.
        return url("recipients/enable", "player", playerId, "first_name", firstName, "last_name", lastName,
                "email", email, "phone", phoneNumber, "time_start", timeStart, "time_end", timeEnd,
                "days", daysAllowed, "songs", chosenSongs);
    }
}
