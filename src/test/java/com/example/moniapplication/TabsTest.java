/*
 * Drives the logged-in tab screen under Robolectric and checks its bottom-navigation tabs. Every
 * tab label is visible, exactly one tab fragment is unhidden at a time, and going back home finds
 * the same device grid. A recreated activity restores one set of fragments and the selected tab,
 * replies arriving after destruction raise no toast, and an empty account gets an empty grid and
 * map. The shown helper finds the single unhidden fragment.
 */
package com.example.moniapplication;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.MapView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsTest extends AppTestBase {
    @Test
    public void eachTabShowsAloneAndKeepsItsStateAcrossSwitches() throws Exception {
        MainFragmentActivity tabs = login();
        RecyclerView grid = tabs.findViewById(R.id.recyclerView_deviceF);
        // Later checks compare against this count, so the grid must be fully loaded before any tab
        // is switched.
        waitFor(() -> count(grid) == 30);
        // Kept so the test can check later that returning home brings back this very fragment, not
        // a new one.
        Fragment home = shown(tabs);
        BottomNavigationView navigation = tabs.findViewById(R.id.bottomNavigation);
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            ArrayList<View> labels = new ArrayList<>();
            // Collects every view in the navigation bar whose text matches the item's title; the
            // assertion needs at least one of them on screen.
            navigation.findViewsWithText(labels, navigation.getMenu().getItem(i).getTitle(), View.FIND_VIEWS_WITH_TEXT);
            assertTrue("tab " + i + " unlabelled", labels.stream().anyMatch(View::isShown));
        }

        navigation.setSelectedItemId(R.id.mConfig);
        waitFor(() -> shown(tabs) instanceof ConfigFragment);
        // The config tab's root view is a WebView, and its last loaded URL must be the site's root
        // page.
        assertEquals("https://www.tlink.io", shadowOf((WebView) shown(tabs).getView()).getLastLoadedUrl());
        // Home is hidden rather than removed, which is what lets its grid survive the switches
        // below.
        assertTrue(home.isHidden());

        navigation.setSelectedItemId(R.id.mMap);
        waitFor(() -> shown(tabs) instanceof MapFragment);

        navigation.setSelectedItemId(R.id.mMy);
        waitFor(() -> shown(tabs) instanceof MyFragment);
        View my = shown(tabs).getView();
        assertEquals("demo", ((TextView) my.findViewById(R.id.tv_userName)).getText().toString());
        assertEquals("13800138000", ((TextView) my.findViewById(R.id.tv_mobile)).getText().toString());

        navigation.setSelectedItemId(R.id.mHome);
        waitFor(() -> shown(tabs) == home);
        // The identical RecyclerView instance, still holding 30 rows, shows the home view was
        // never rebuilt.
        assertSame(grid, tabs.findViewById(R.id.recyclerView_deviceF));
        assertEquals(30, count(grid));
        // Four fragments after visiting four tabs: each tab was added once and reused on later
        // visits.
        assertEquals(4, tabs.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aRestartKeepsOneSetOfTabsAndTheShownOne() throws Exception {
        ActivityController<MainFragmentActivity> controller = loginAs("demo", "demo123");
        ((BottomNavigationView) controller.get().findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.mMy);
        // Runs pending main-looper work so the tab switch is committed before the activity is
        // recreated.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        MainFragmentActivity tabs = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two fragments: those restored after recreation are not joined by duplicates.
        assertEquals(2, tabs.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(tabs) instanceof MyFragment);
        assertEquals(R.id.mMy, ((BottomNavigationView) tabs.findViewById(R.id.bottomNavigation)).getSelectedItemId());
    }

    @Test
    public void repliesThatComeAfterTheTabsClosedShowNothing() throws Exception {
        ActivityController<MainFragmentActivity> controller = loginAs("demo", "demo123");
        MainFragmentActivity tabs = controller.get();
        RecyclerView grid = tabs.findViewById(R.id.recyclerView_deviceF);
        waitFor(() -> count(grid) == 30);
        // Replaces the stored access token with one the server never issued; StubServer.api
        // answers an unknown token with a failure message.
        tabs.getSharedPreferences("login", MODE_PRIVATE).edit().putString("access_token", "stale").commit();
        ((NavigationView) tabs.findViewById(R.id.navigation)).getMenu().performIdentifierAction(12, 0);
        ((BottomNavigationView) tabs.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.mMap);
        // Runs pending main-looper work so whatever the two actions post happens before the
        // activity is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // Replies now arrive after destruction, and none of them may surface as a toast.
        settle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anAccountWithoutGroupsOrDevicesShowsEmptyTabs() throws Exception {
        MainFragmentActivity tabs = loginAs("empty", "empty123").get();
        Menu menu = ((NavigationView) tabs.findViewById(R.id.navigation)).getMenu();
        // Two drawer entries means the menu came back without any group entries.
        waitFor(() -> menu.size() == 2);
        // The menu wait does not cover the device request, so pending work is let finish before
        // the grid is counted.
        settle();
        assertEquals(0, count(tabs.findViewById(R.id.recyclerView_deviceF)));
        ((BottomNavigationView) tabs.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.mMap);
        settle();
        // An empty account must leave the map with no marker or other overlay once the map tab is
        // shown.
        assertEquals(0, ((MapView) tabs.findViewById(R.id.mapView_fm)).getMap().getOverlays().size());
    }

    /** The one tab fragment that is not hidden. */
    private static Fragment shown(MainFragmentActivity tabs) {
        Fragment shown = null;
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                // A second unhidden fragment fails the test at once.
                assertFalse("two tabs shown", shown != null);
                shown = fragment;
            }
        }
        // Null when every fragment is hidden.
        return shown;
    }
}
