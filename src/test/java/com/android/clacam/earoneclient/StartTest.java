/*
 * Checks the main screen right after start(). The toolbar holds the login button and the search
 * and info items, and the bottom navigation has five items in a fixed order with home selected.
 * The tab layout has four tabs with fixed titles.
 */
package com.android.clacam.earoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.xdevel.earoneclient.R;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void mainActivityStartsOnTheHomeTabWithToolbarAndPager() {
        start();

        Toolbar toolbar = view(R.id.toolbar);
        assertTrue(toolbar.findViewById(R.id.login_imagebutton) instanceof AppCompatImageButton);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_search));
        assertNotNull(toolbar.getMenu().findItem(R.id.info_menu));

        BottomNavigationView navigation = view(R.id.navigation);
        Menu items = navigation.getMenu();
        // Items are compared by index, so reordering the navigation menu makes this fail.
        int[] ids = {R.id.navigation_home, R.id.navigation_weekcharts, R.id.navigation_searchsong,
                R.id.navigation_realtime, R.id.navigation_notifications};
        assertEquals(ids.length, items.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], items.getItem(i).getItemId());
        }
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());

        TabLayout tabs = view(R.id.tbl);
        assertEquals(4, tabs.getTabCount());
        // Tab titles are compared in order against these literal strings.
        String[] titles = {"Home", "Showcase", "Radiodate", "News"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
    }
}
