package com.android.clacam.earoneclient.fragments;

/**
 * Settings of the requests that MainActivity sends.
 */
public class AppConstants {

    /**
     * A banner loaded less than five minutes ago is shown again without a new request.
     */
    public static final Long BANNER_CACHE_MILLIS = 5 * 60 * 1000L;

    /**
     * Socket timeout of each request.
     */
    public static final Integer TIMEOUT_MS = 10000;

    /**
     * Retries of a request that timed out.
     */
    public static final Integer MAX_RETRIES = 1;
}
