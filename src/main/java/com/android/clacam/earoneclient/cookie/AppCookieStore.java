/*
 * Keeps HTTP cookies across app restarts by pairing the JDK's in-memory cookie store with a JSON
 * array in private shared preferences. The constructor reads the array back, skips expired entries
 * and adds the rest to the in-memory store. add, remove and removeAll change both the memory store
 * and the saved map, then rewrite the whole array. Lookups read only the memory store, which does
 * the matching by URI.
 */
package com.android.clacam.earoneclient.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store kept in the app's shared preferences, so the server's session survives a restart
 * of the app. Lookups go to an in-memory store; every change is written back to the preferences.
 */
public class AppCookieStore implements CookieStore {
    private static final String TAG = AppCookieStore.class.getSimpleName();
    private static final String PREFS_NAME = AppCookieStore.class.getName();
    private static final String COOKIES_KEY = "cookies";

    /**
     * Lookups and expiry are left to this store; CookieManager is used only to obtain it.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences preferences;
    /**
     * The saved form of each cookie, by name, domain and path.
     */
    private final Map<String, JSONObject> saved = new LinkedHashMap<>();

    public AppCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray cookies = new JSONArray(preferences.getString(COOKIES_KEY, "[]"));
            long now = System.currentTimeMillis();
            for (int i = 0; i < cookies.length(); i++) {
                JSONObject item = cookies.getJSONObject(i);
                // expires is an absolute time in milliseconds, or -1 for a cookie that lasts for
                // the session; any value from 0 up to now is already past, so the entry is
                // skipped.
                long expires = item.getLong("expires");
                if (expires >= 0 && expires <= now) {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(item.getString("name"), item.getString("value"));
                // add never writes a null domain or path, because JSONObject.put with a null value
                // stores nothing, so the null default restores it.
                cookie.setDomain(item.optString("domain", null));
                cookie.setPath(item.optString("path", null));
                cookie.setSecure(item.getBoolean("secure"));
                cookie.setVersion(item.getInt("version"));
                // Turns the absolute time back into seconds left: a cookie saved with max-age 3600
                // and read 600 seconds later has expires - now of 3,000,000 ms, giving max-age
                // 3000.
                cookie.setMaxAge(expires < 0 ? -1 : (expires - now) / 1000);
                store.add(URI.create(item.getString("uri")), cookie);
                // The JSON object is kept as read, so its expires stays absolute and the next save
                // writes the same time.
                saved.put(key(cookie), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Two cookies with the same name, domain and path replace each other; a null domain gives the
     * text null, for example sid;null;/.
     */
    private static String key(HttpCookie cookie) {
        return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
    }

    private void save() {
        // The whole array is rewritten on every change; apply writes the preferences in the
        // background.
        preferences.edit().putString(COOKIES_KEY, new JSONArray(saved.values()).toString()).apply();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        // A max-age of 0 deletes the cookie, so its saved entry goes too and it is not restored on
        // the next start.
        if (cookie.getMaxAge() == 0) {
            saved.remove(key(cookie));
        } else {
            try {
                JSONObject item = new JSONObject();
                item.put("uri", uri.toString());
                item.put("name", cookie.getName());
                item.put("value", cookie.getValue());
                item.put("domain", cookie.getDomain());
                item.put("path", cookie.getPath());
                item.put("secure", cookie.getSecure());
                item.put("version", cookie.getVersion());
                // Max-age in seconds becomes an absolute time in milliseconds: 3600 seconds at
                // time T is saved as T + 3,600,000.
                item.put("expires", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                saved.put(key(cookie), item);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        save();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The saved entry is removed by key whether or not the memory store held the cookie.
        saved.remove(key(cookie));
        save();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        saved.clear();
        save();
        return store.removeAll();
    }
}
