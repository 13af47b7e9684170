/*
 * Robolectric tests of the info screen opened from the toolbar, of the back key across fragments,
 * tabs and pager pages, and of the request cache under memory pressure. openInfo reaches the info
 * screen, and opened clicks a link and returns the data of the VIEW intent it started. install
 * registers packages in ShadowPackageManager, so the social links can switch from web pages to app
 * schemes once a suitable app is present.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.android.clacam.earoneclient.fragments.InfoFragment;
import com.android.clacam.earoneclient.fragments.MainHomeFragment;
import com.android.clacam.earoneclient.fragments.MusicChartsFragment;
import com.android.volley.Cache;
import com.xdevel.earoneclient.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class InfoAndBackTest extends AppTest {

    /**
     * Opens info through the toolbar menu item, then checks that InfoFragment is the shown
     * fragment.
     */
    private void openInfo() {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.info_menu, 0);
        idle();
        assertTrue(shown() instanceof InfoFragment);
    }

    private String opened(int link) {
        view(link).performClick();
        // getNextStartedActivity consumes the intent, so each call sees only the intent started by
        // its own click.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** An app installed on the device, with its version and, if launchable, its launcher activity. */
    private static void install(String packageName, int versionCode, boolean launchable) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.versionCode = versionCode;
        packages.installPackage(app);
        // The launcher is registered for an ACTION_MAIN, CATEGORY_LAUNCHER intent limited to the
        // package, which is the query that finds a launchable activity.
        if (launchable) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            launcher.activityInfo.name = packageName + ".Main";
            packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(packageName), launcher);
        }
    }

    @Test
    public void infoShowsTheVersionAndOpensItsLinks() {
        start();
        openInfo();
        assertEquals("Version 1.6.8", ((TextView) view(R.id.info_app_version)).getText().toString());
        assertEquals("https://www.radiocharts.example", opened(R.id.info_web_address_textview));
        assertEquals("https://www.radiocharts.example/app/form/contact.html", opened(R.id.info_mail_imageview));
        assertEquals("https://twitter.com/radiochartsapp", opened(R.id.info_twitter_imageview));
        assertEquals("https://www.facebook.com/radiocharts-10000000000/", opened(R.id.info_fb_imageview));

        // With a launchable twitter package present, the same icon opens the twitter scheme
        // instead of the web page.
        install("com.twitter.android", 1, true);
        assertEquals("twitter://user?screen_name=radiochartsapp", opened(R.id.info_twitter_imageview));
    }

    @Test
    public void facebookOpensInItsAppOnlyWhenARecentOneCanBeLaunched() {
        // The package is installed before start but is not launchable, so the web page is kept.
        install("com.facebook.katana", 3002850, false);
        start();
        openInfo();
        assertEquals("https://www.facebook.com/radiocharts-10000000000/", opened(R.id.info_fb_imageview));

        // Even when launchable, version 3002849 still gives the web page, while 3002850 opens the
        // fb scheme, so the switch lies between these two versions.
        install("com.facebook.katana", 3002849, true);
        assertEquals("https://www.facebook.com/radiocharts-10000000000/", opened(R.id.info_fb_imageview));

        install("com.facebook.katana", 3002850, true);
        assertEquals("fb://page/10000000000", opened(R.id.info_fb_imageview));
    }

    @Test
    public void backPopsThenGoesHomeThenToTheFirstPageThenLeaves() {
        start();
        BottomNavigationView navigation = view(R.id.navigation);
        openTab(R.id.navigation_weekcharts);
        openInfo();
        // The first back pops Info and shows the week charts screen again.
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof MusicChartsFragment);

        // The second back selects the home tab.
        activity.onBackPressed();
        idle();
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        assertTrue(shown() instanceof MainHomeFragment);

        ViewPager pager = view(R.id.pager);
        // On home with the pager off page 0, back returns the pager to page 0 and starts no
        // activity.
        pager.setCurrentItem(3);
        activity.onBackPressed();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // On page 0 of home, back starts a CATEGORY_HOME intent, sending the user to the launcher.
        activity.onBackPressed();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void lowMemoryClearsTheRequestCache() {
        start();
        // An entry with one byte of data goes into the shared Volley queue's cache, and each
        // memory callback must remove it. That is why it is put back before the second callback.
        Cache cache = EarOneApplication.getRequestQueue().getCache();
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[] {1};
        cache.put("key", entry);
        RuntimeEnvironment.getApplication().onLowMemory();
        assertNull(cache.get("key"));
        cache.put("key", entry);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNull(cache.get("key"));
    }
}
