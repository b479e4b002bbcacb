/*
 * Checks the home tabs reached by logging in. The drawer lists the groups and marks the current
 * one, and the device grid pages in 30 tiles at a time. Picking a drawer item clears the grid and
 * shows only that item's devices, even when an earlier load is still in flight. A tile opens its
 * console with the device's extras, and the options menu opens the paged alarm list and the device
 * view.
 */
package com.example.moniapplication;

import android.content.Intent;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {
    @Test
    public void drawerListsTheGroupsAndTheFirstGroupPagesInOnScroll() throws Exception {
        MainFragmentActivity tabs = login();
        RecyclerView grid = tabs.findViewById(R.id.recyclerView_deviceF);
        waitFor(() -> count(grid) == 30);
        Menu menu = ((NavigationView) tabs.findViewById(R.id.navigation)).getMenu();
        assertEquals("[已禁用, 已删除, 一号车间, 二号仓库]", titles(menu));
        // The item with id 11 starts checked, matching the grid that loads right after login.
        assertTrue(menu.findItem(11).isChecked());
        // online, offline and alarm tiles
        assertEquals(string(R.string.console_Line), rowText(grid, 0, R.id.textView_cnt));
        assertEquals(string(R.string.console_unLine), rowText(grid, 2, R.id.textView_cnt));
        // Tile 3's background must come from the ic_alarm2 drawable, which tells an alarm tile
        // apart from the text-only online and offline tiles.
        assertEquals(R.drawable.ic_alarm2, shadowOf(row(grid, 3).findViewById(R.id.textView_cnt).getBackground()).getCreatedFromResId());
        // one page at a time, however often the user scrolls at the bottom while it loads
        scrollForNextPage(grid);
        // Worked paging: 30 tiles, then 60 after one scroll, then 61, so the last page holds a
        // single tile.
        assertEquals(60, count(grid));
        assertEquals("监测点32", rowText(grid, 32, R.id.textView_device_deviceName));
        scrollForNextPage(grid);
        assertEquals(61, count(grid));
        assertEquals("监测点62", rowText(grid, 60, R.id.textView_device_deviceName));
    }

    @Test
    public void pickingAnotherGroupOrTheDisabledAndDeletedListsReloadsTheGrid() throws Exception {
        MainFragmentActivity tabs = login();
        RecyclerView grid = tabs.findViewById(R.id.recyclerView_deviceF);
        waitFor(() -> count(grid) == 30);
        Menu menu = ((NavigationView) tabs.findViewById(R.id.navigation)).getMenu();
        menu.performIdentifierAction(12, 0);
        // the old group's tiles are let go before the new group's page comes
        assertNull(grid.findViewHolderForAdapterPosition(1));
        // The item with id 12 yields 18 tiles, fewer than a page, so no further page is expected.
        waitFor(() -> count(grid) == 18);
        assertEquals("仓库温湿度", rowText(grid, 0, R.id.textView_device_deviceName));
        // a group picked while another one loads shows only its own devices
        menu.performIdentifierAction(11, 0);
        menu.performIdentifierAction(4893, 0);
        waitFor(() -> count(grid) == 1);
        // Lets any late response for the group with id 11 arrive, so the single-tile count is
        // checked after it would have landed.
        settle();
        assertEquals(1, count(grid));
        assertEquals("监测点33", rowText(grid, 0, R.id.textView_device_deviceName));
        // The one tile for item 4893 is drawn with the ic_disabled1 background, and the tile for
        // item 4894 below uses ic_deleted.
        assertEquals(R.drawable.ic_disabled1, shadowOf(row(grid, 0).findViewById(R.id.textView_cnt).getBackground()).getCreatedFromResId());
        menu.performIdentifierAction(4894, 0);
        waitFor(() -> count(grid) == 1);
        assertEquals("监测点34", rowText(grid, 0, R.id.textView_device_deviceName));
        assertEquals(R.drawable.ic_deleted, shadowOf(row(grid, 0).findViewById(R.id.textView_cnt).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tappingATileOpensItsConsole() throws Exception {
        MainFragmentActivity tabs = login();
        RecyclerView grid = tabs.findViewById(R.id.recyclerView_deviceF);
        waitFor(() -> count(grid) == 30);
        click(row(grid, 1));
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), intent.getComponent().getClassName());
        // Tile 1 carries its own id, name and position as string extras for the console.
        assertEquals("2002", intent.getStringExtra("deviceId"));
        assertEquals("监测点01", intent.getStringExtra("deviceName"));
        assertEquals("22.5405", intent.getStringExtra("lat"));
        assertEquals("113.9345", intent.getStringExtra("lng"));
    }

    @Test
    public void menuOpensAllAlarmsPagedAndTheDeviceView() throws Exception {
        MainFragmentActivity tabs = login();
        shadowOf(tabs).clickMenuItem(R.id.alarm_record);
        TriggerActivity alarms = next(tabs, TriggerActivity.class);
        RecyclerView list = alarms.findViewById(R.id.recyclerView_trigger);
        // The alarm list pages in 20 rows: 20, then 40, then 41 after a third page of one row. Row
        // 40 has the oldest time shown.
        waitFor(() -> count(list) == 20);
        assertEquals("温度过高", rowText(list, 0, R.id.tv_triggerContent));
        assertEquals("2026-12-10 08:09:00", rowText(list, 0, R.id.tv_triggerDate));
        scrollForNextPage(list);
        assertEquals(40, count(list));
        scrollForNextPage(list);
        assertEquals(41, count(list));
        assertEquals("2026-10-01 12:00:00", rowText(list, 40, R.id.tv_triggerDate));

        shadowOf(tabs).clickMenuItem(R.id.device_view);
        RemoteActivity remote = next(tabs, RemoteActivity.class);
        RecyclerView devices = remote.findViewById(R.id.recyclerView_remote);
        // The device view loads all 81 devices at once, the same count as the map tab's markers,
        // with no paging.
        waitFor(() -> count(devices) == 81);
        assertEquals(string(R.string.alarm), rowText(devices, 3, R.id.textView_cnt));
        click(row(devices, 52));
        Intent intent = shadowOf(remote).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("仓库传感器15", intent.getStringExtra("deviceName"));
    }

    /**
     * Joins the item titles with ", " inside brackets; for two items a and b it returns "[a, b]".
     */
    private static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        return "[" + titles + "]";
    }
}
