/*
 * Sets up process-wide services when the app starts. It installs a default cookie handler backed
 * by AppCookieStore and starts a shared Volley request queue with a 1 MB disk cache, both only
 * while the static queue is still unset. It then initialises OneSignal push and stores the
 * subscription user id. Static getters expose the queue and the id to other classes, and the
 * memory callbacks clear the shared cache. Opening a notification switches MainActivity's bottom
 * navigation to the notifications tab and launches OnNotificationOpenedActivity, while receiving
 * one only logs its custom key.
 */
package com.android.clacam.earoneclient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;

import com.android.clacam.earoneclient.cookie.AppCookieStore;
import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.xdevel.earoneclient.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONObject;

public class EarOneApplication extends Application {
    private static final String TAG = EarOneApplication.class.getSimpleName();

    private static RequestQueue requestQueue;
    private static String oneSignalUserId;
    private static Cache cache;

    private Context context;

    private RequestQueue createRequestQueue() {
        // Kept in a static field so onLowMemory and onTrimMemory can clear it; the cap is 1024 *
        // 1024 = 1,048,576 bytes.
        cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap

        BasicNetwork network = new BasicNetwork(new HurlStack());
        // One more network thread than cores, so 8 cores give 9 network dispatchers.
        int workerPool = Runtime.getRuntime().availableProcessors() + 1;

        return new RequestQueue(cache, network, workerPool);
    }

    /**
     * Returns the id stored by initOneSignal, or null before onCreate has run it.
     */
    public static String getOneSignalUserId() {
        return oneSignalUserId;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private void initOneSignal() {
        // Handlers are set on the builder before init() so they are active from the start.
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.setNotificationOpenedHandler(new NotificationOpenedListener());
        builder.setNotificationReceivedHandler(new NotificationReceivedListener());
        builder.init();

        OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        status.getPermissionStatus().getEnabled();

        // Read right after init() and kept statically for getOneSignalUserId.
        oneSignalUserId = status.getSubscriptionStatus().getUserId();

        Log.d(TAG, "OneSignal userId " + oneSignalUserId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        // The static guard creates the cookie handler and queue only once, but OneSignal below is
        // initialised on every onCreate call.
        if (requestQueue == null) {
            // set the default cookie manager
            CookieHandler.setDefault(new CookieManager(new AppCookieStore(this), CookiePolicy.ACCEPT_ORIGINAL_SERVER));

            // create and start the request queue
            requestQueue = createRequestQueue();
            // Starts the dispatcher threads that process requests added to the shared queue.
            requestQueue.start();
        }


        initOneSignal();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The cache is only assigned in createRequestQueue, so this relies on onCreate having
        // built the queue.
        cache.clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            // If the cache was never created, the NullPointerException is caught and logged, so
            // trimming does not crash.
            cache.clear();
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * An inner, non-static class so it can use the outer context and startActivity.
     */
    class NotificationOpenedListener implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            Log.d(TAG, "OneSignal notificationOpened");

            // Get custom datas from notification
            OSNotificationAction.ActionType type = result.action.type;

            // additionalData may be null, and optString with a null fallback gives null when
            // "customkey" is absent.
            JSONObject properties = result.notification.payload.additionalData;
            if (properties != null) {
                String customKey = properties.optString("customkey", null);

                if (customKey != null)
                    Log.d(TAG, "notificationOpened customkey set with value: " + customKey);
            }

            // ActionTaken means a notification button was pressed, not the notification body.
            if (type == OSNotificationAction.ActionType.ActionTaken) {
                Log.d(TAG, "Button pressed with id: " + result.action.actionID);
            }

            // MainActivity.bottomNavigation is a static field, and the tab is switched only when
            // it is set.
            if (MainActivity.bottomNavigation != null) {
                MainActivity.bottomNavigation.setSelectedItemId(R.id.navigation_notifications);
            }

            Intent intent = new Intent(context, OnNotificationOpenedActivity.class);
            // An Application context has no task of its own, so the new-task flag is needed to
            // start an activity from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Only logs the optional custom key. It does not change the UI or start any activity.
     */
    private class NotificationReceivedListener implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification result) {
            Log.d(TAG, "OneSignal notificationReceived");

            JSONObject properties = result.payload.additionalData;
            if (properties != null) {
                String customKey = properties.optString("customkey", null);

                if (customKey != null)
                    Log.d(TAG, "notificationReceived customkey set with value: " + customKey);
            }
        }
    }
}
