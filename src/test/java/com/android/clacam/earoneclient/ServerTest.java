/*
 * Checks the app against the server it talks to. The home chart must show the items the week
 * charts URL ranks, in order. The session cookie set by login must be sent on later requests, and
 * a new AppCookieStore built from the application must read it back.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.clacam.earoneclient.cookie.AppCookieStore;
import com.android.clacam.earoneclient.utils.ApiUrls;
import com.xdevel.earoneclient.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerTest extends AppTest {

    @Test
    public void homeShowsTheWeekChartTheServerRanked() throws Exception {
        start();
        RecyclerView chart = activity.findViewById(R.id.home_anchor_point).findViewById(R.id.rv_weekchartslist);
        await("the week chart", () -> chart.getAdapter() != null && chart.getChildCount() > 0);

        // Five items are requested, and the rows are compared with them by index and title.
        JSONArray ranked = get(ApiUrls.getWeekChartsUrl(null, 5)).getJSONArray("items");
        assertEquals(5, chart.getAdapter().getItemCount());
        for (int i = 0; i < chart.getChildCount(); i++) {
            TextView title = chart.getChildAt(i).findViewById(R.id.song_title);
            assertEquals(ranked.getJSONObject(i).getString("title"), title.getText().toString());
        }
    }

    @Test
    public void theSessionCookieIsCarriedAndSurvivesANewStore() {
        start();
        // Before login, account info does not report success, so the later success must come from
        // the session.
        assertFalse(request(ApiUrls.getAccountInfoUrl()).optBoolean("success"));

        login();
        assertTrue(request(ApiUrls.getAccountInfoUrl()).optBoolean("success"));

        // the app started again: a new store reads the session from the preferences
        AppCookieStore restored = new AppCookieStore(RuntimeEnvironment.getApplication());
        // The new store holds exactly one cookie for standIn's base URL.
        assertEquals(1, restored.get(URI.create(standIn.baseUrl())).size());
        // Installs the restored store as the process-wide default CookieHandler, so the success
        // that follows relies on the cookie it read back.
        CookieHandler.setDefault(new CookieManager(restored, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        assertTrue(request(ApiUrls.getAccountInfoUrl()).optBoolean("success"));
    }
}
