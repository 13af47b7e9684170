/*
 * Base class for the app's Robolectric tests. Each test gets its own StandInServer, a stored
 * player id and cleared static state, then starts MainActivity through start. Volley answers on
 * its own threads and delivers on the main looper, so the helpers drive the paused main looper in
 * small steps with short real sleeps. A request listener tells them when every queued request has
 * been answered. The other helpers read views, texts and snackbar messages, send requests through
 * the app's own session, and query the server directly without it.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.clacam.earoneclient.fragments.BroadcasterListFragment;
import com.android.clacam.earoneclient.fragments.ChartFragment;
import com.android.clacam.earoneclient.fragments.HomeFragment;
import com.android.clacam.earoneclient.fragments.SearchSongFragment;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.xdevel.earoneclient.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.StandInServer;

/**
 * Starts the app the way Android does (EarOneApplication, then MainActivity from the manifest)
 * against a fresh stand-in server, on a device where OneSignal registered PLAYER_ID.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {
    /** A player id the stand-in's data knows as a subscribed recipient. */
    public static final String PLAYER_ID = "2f1c8a46-5b1e-4c55-9d3a-7f0e6b2c9a01";
    /**
     * The account that login() sends; the test expects the server to answer success for it.
     */
    public static final String USERNAME = "mario.rossi@radiocharts.example";
    public static final String PASSWORD = "ascolti2026";

    /**
     * Started before each test and stopped after it.
     */
    protected StandInServer standIn;
    /**
     * Both stay null until a test calls start.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIn() throws Exception {
        standIn = StandInServer.start(0);
        // ApiUrls reads the property on every call, so every URL built from here on points at this
        // test's server.
        System.setProperty(ApiUrls.BASE_URL_PROPERTY, standIn.baseUrl());
        // Both steps run before start, since the application is created lazily and picks up the
        // player id and static fields only when it starts.
        storePlayerId(PLAYER_ID);
        forgetProcessState();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
    }

    /**
     * OneSignal's part: the id the SDK keeps in its preferences once the device is registered.
     * Written into the app's data directory before the (lazily created) application starts.
     */
    public static void storePlayerId(String playerId) throws Exception {
        Path prefs = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.xdevel.earoneclient-dataDir").resolve("shared_prefs");
        // createDirectories does nothing when the directory exists, so later tests reuse it.
        Files.createDirectories(prefs);
        // Writes the XML layout of a SharedPreferences file with a single string entry;
        // writeString replaces any file left by an earlier test.
        Files.writeString(prefs.resolve("OneSignal.xml"), "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                + "<map>\n    <string name=\"GT_PLAYER_ID\">" + playerId + "</string>\n</map>\n");
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next, where Android would
     * start a new process: drop the request queue, so the new application builds its own, the
     * cache times, the banner and the lists and form kept in static fields.
     */
    private static void forgetProcessState() throws Exception {
        // The field is read through reflection because it is not accessible from here.
        Field queue = EarOneApplication.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        // The old queue is stopped before the reference is dropped; otherwise its dispatcher
        // threads would stay alive across tests.
        if (queue.get(null) != null) {
            ((RequestQueue) queue.get(null)).stop();
            queue.set(null, null);
        }
        // getFields returns only public fields, and each Long one must be static, because set with
        // a null target throws for an instance field.
        for (Field field : MainActivity.class.getFields()) {
            if (field.getType() == Long.class) {
                field.set(null, null);
            }
        }
        MainActivity.cachedBannerUrl = null;
        MainActivity.cachedBannerLink = null;
        // Collections and bundles are emptied in place rather than replaced. This works even for
        // final fields and for references already held elsewhere.
        for (Class<?> type : new Class<?>[] {ChartFragment.class, HomeFragment.class, BroadcasterListFragment.class,
                SearchSongFragment.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    // Static values of any other type are left as they are.
                    if (value instanceof Collection) {
                        ((Collection<?>) value).clear();
                    } else if (value instanceof Bundle) {
                        ((Bundle) value).clear();
                    }
                }
            }
        }
    }

    protected MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity start(Intent intent) {
        // The set is static, so requests left over from an earlier start are dropped first.
        UNANSWERED.clear();
        // The listener is added before the activity is built, so the requests its creation queues
        // are already counted.
        EarOneApplication.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                UNANSWERED.add(request);
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                UNANSWERED.remove(request);
            }
        });
        // setup takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Waits for the first screen's requests, so callers see loaded data.
        idle();
        return activity;
    }

    /** The app's requests not yet answered, whose answers Volley has not delivered. */
    private static final Set<Request<?>> UNANSWERED = ConcurrentHashMap.newKeySet();

    /** Runs the main looper, its clock going on, for a moment and until every request is answered. */
    protected static void idle() {
        // Each round runs 30 steps of 20 ms, which is 600 ms of looper time with at least 300 ms
        // of real sleep. It repeats while requests queued during the round are still waiting.
        do {
            await("the app's requests", UNANSWERED::isEmpty);
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                sleep(10);
            }
        } while (!UNANSWERED.isEmpty());
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) {
        // Up to 1000 steps, which is 20 seconds of looper time and at least 10 seconds of real
        // time, before the test fails. The condition is checked after each step, so even a
        // condition that already holds costs one 20 ms step.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    private static void sleep(long millis) {
        try {
            // Real sleep gives Volley's network threads time to answer while the main looper is
            // stopped.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    /** Sends a request on the app's own request queue and cookie store, and waits for the answer. */
    protected JSONObject request(String url) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // The error callback fails the test.
        activity.sendRequest(url, answer::set, error -> fail(error.toString()));
        // The answer stays null until the success callback sets it, so this waits for the delivery
        // on the main looper.
        await(url, () -> answer.get() != null);
        return answer.get();
    }

    /** Logs in through the server's login URL. */
    protected void login() {
        // optBoolean gives false when the field is missing, so a reply without success fails too.
        assertTrue(request(ApiUrls.getLoginUrl(USERNAME, PASSWORD)).optBoolean("success"));
    }

    /** Every text view under the view, shown or not, in layout order. */
    protected static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        // TextView is checked before ViewGroup, so a text view is listed itself. The walk is depth
        // first, so descendants come in child order.
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** The texts shown on screen. */
    protected static List<String> shownTexts(View view) {
        List<String> shown = new ArrayList<>();
        for (TextView text : texts(view)) {
            // isShown needs the view and all its ancestors to be visible, and getGlobalVisibleRect
            // is false when the view is wholly clipped; empty texts are left out.
            if (text.isShown() && text.getGlobalVisibleRect(new Rect()) && text.getText().length() > 0) {
                shown.add(text.getText().toString());
            }
        }
        return shown;
    }

    /** What a pull on the list does: the layout's refresh listener. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            // The listener is kept only in the private field mListener, which is read through
            // reflection.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // setRefreshing shows the spinner but does not call the listener, so onRefresh is
            // called here by hand; a missing field fails the test with an AssertionError.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends View> T view(int id) {
        // The result is cast to whatever type the caller expects, so a wrong type fails only where
        // the value is used.
        return activity.findViewById(id);
    }

    /** Chooses a tab of the bottom navigation, as a tap on it does. */
    protected void openTab(int item) {
        openTabAtOnce(item);
        idle();
    }

    /** Chooses a tab at once, before the answers on their way are delivered. */
    protected void openTabAtOnce(int item) {
        ((BottomNavigationView) view(R.id.navigation)).setSelectedItemId(item);
        // Runs the fragment change at once, so shown() already returns the new screen.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Goes back at once, before the answers on their way are delivered. */
    protected void backAtOnce() {
        activity.onBackPressed();
        // Runs the back step's fragment change at once, for the same reason.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** The screen shown in the activity's anchor. */
    protected Fragment shown() {
        // The fragment in the anchor_point container, or null before any has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.anchor_point);
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        // A missing id or a view that is not a TextView fails with an exception.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether the message is on screen, as a snackbar says it. */
    protected boolean says(String message) {
        // The message must equal a whole shown text exactly.
        return shownTexts(activity.getWindow().getDecorView()).contains(message);
    }

    /** What the stand-in answers to a request without the app's session. */
    protected static JSONObject get(String url) throws Exception {
        // Opens a plain connection, which carries none of the app's cookies. The body is read in
        // full as UTF-8 and must be a JSON object.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
