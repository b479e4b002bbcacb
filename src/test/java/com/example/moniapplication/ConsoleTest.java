/*
 * Drives the device console end to end: each sensor row shows the control for its type, pages of
 * 20 rows load on scroll, a toggled switch or a typed value goes out over the console's web socket
 * and comes back as a row update, and each row's menu offers and starts the right screen with the
 * sensor's extras. The static helpers at the bottom are shared with MapTest and SensorScreensTest.
 * They build on each other: startConsole reaches the console from the home grid, openConsole also
 * waits for the first page, and openRowMenu and pick assume a console whose rows are already
 * bound.
 */
package com.example.moniapplication;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.util.List;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConsoleTest extends AppTestBase {
    @Test
    public void rowsShowTheControlOfTheirTypeAndPagesLoadOneAtATimeOnScroll() throws Exception {
        ConsoleActivity console = openConsole();
        assertEquals("综合监测站", console.getSupportActionBar().getTitle().toString());
        RecyclerView list = console.findViewById(R.id.recyclerView_console);
        // Row 0 shows its reading with the unit in a separate view and hides the switch.
        assertEquals("25.6", rowText(list, 0, R.id.textView_value));
        assertEquals("℃", rowText(list, 0, R.id.textView_unit));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.switch_switcher).getVisibility());
        // Row 1 is a switch row, so the value text is hidden and the switch starts off.
        Switch pump = row(list, 1).findViewById(R.id.switch_switcher);
        assertEquals(View.VISIBLE, pump.getVisibility());
        assertFalse(pump.isChecked());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.textView_value).getVisibility());
        // Row 2 shows its position as two numbers joined by one space.
        assertEquals("22.5 113.9", rowText(list, 2, R.id.textView_value));
        Switch door = row(list, 4).findViewById(R.id.switch_switcher);
        assertTrue(door.isChecked());
        // Row 4's switch reflects state but cannot be clicked, unlike the switch on row 1.
        assertFalse(door.isClickable());
        assertEquals("128", rowText(list, 5, R.id.textView_value));
        // A sensor with no unit shows an empty unit view, not a placeholder.
        assertEquals("", rowText(list, 5, R.id.textView_unit));
        assertEquals("运行正常", rowText(list, 7, R.id.textView_value));
        // Worked paging: the first page holds 20 rows, one scroll adds 20 more for 40, and the
        // next adds only 1 for 41. A short page ends the list, and each scroll loads exactly one
        // page.
        assertEquals(20, count(list));
        scrollForNextPage(list);
        assertEquals(40, count(list));
        assertEquals("湿度15", rowText(list, 22, R.id.textView_sensorName));
        scrollForNextPage(list);
        assertEquals(41, count(list));
        assertEquals("湿度33", rowText(list, 40, R.id.textView_sensorName));
    }

    @Test
    public void togglingASwitchSendsTheCommandAndThePushUpdatesTheRow() throws Exception {
        ConsoleActivity console = openConsole();
        RecyclerView list = console.findViewById(R.id.recyclerView_console);
        // The socket is read from the console's private field by reflection; clicking before it is
        // open would not exercise the send path.
        waitFor(() -> ((WebSocketClient) ReflectionHelpers.getField(console, "webSocketClient")).isOpen());
        click(row(list, 1).findViewById(R.id.switch_switcher));
        // The spinner appears right after the click, before any reply, and hides again only once
        // the push for that row arrives.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.spin_kit).getVisibility());
        waitForToast(string(R.string.send_ok));
        waitFor(() -> row(list, 1).findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        // The switch reads checked only after the pushed state is applied to the row.
        assertTrue(((Switch) row(list, 1).findViewById(R.id.switch_switcher)).isChecked());
    }

    @Test
    public void aValueSentFromTheRowMenuReachesTheSensor() throws Exception {
        ConsoleActivity console = openConsole();
        RecyclerView list = console.findViewById(R.id.recyclerView_console);
        waitFor(() -> ((WebSocketClient) ReflectionHelpers.getField(console, "webSocketClient")).isOpen());
        // Opens row 0's menu, picks send, types 31.5 into the prompt and confirms with the
        // positive button.
        Dialog sheet = openRowMenu(list, 0);
        click(sheet.findViewById(R.id.tv_dg_send));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_dialog)).setText("31.5");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The console's private value list is handed to the base class's off-main-thread check
        // while the send is in flight.
        assertUntouchedOffMainThread(() -> ((List<?>) ReflectionHelpers.getField(console, "value")).get(0));
        waitForToast(string(R.string.send_ok));
        waitFor(() -> "31.5".equals(rowText(list, 0, R.id.textView_value)));
        // The update time must differ from the one served with the first page, so the row's time
        // is refreshed along with its value.
        assertFalse(rowText(list, 0, R.id.textView_udt).equals("2026-12-16 09:30:00"));
    }

    @Test
    public void rowMenuOffersTheEntriesOfEachTypeAndOpensThemWithTheSensorsExtras() throws Exception {
        ConsoleActivity console = openConsole();
        RecyclerView list = console.findViewById(R.id.recyclerView_console);
        // One entry per row in the order the entries helper builds: for example, row 0 shows
        // history curve, send and triggers, and row 3 shows nothing.
        String[] expected = {"hc send tg", "hc tg", "ht", "", "hc tg", "hc send tg", "rv", "hl send tg"};
        for (int position = 0; position < expected.length; position++) {
            click(row(list, position));
            Dialog sheet = ShadowDialog.getLatestDialog();
            // When row 3's tap opens no sheet, the latest dialog is still the previous row's
            // dismissed sheet, so a sheet that is not showing counts as an empty menu there.
            assertEquals("row " + position, expected[position], position == 3 && !sheet.isShowing() ? "" : entries(sheet));
            // Cancelling through tv_dg_cc must close the sheet; a sheet that never opened is
            // already closed.
            if (sheet.isShowing()) click(sheet.findViewById(R.id.tv_dg_cc));
            assertFalse(sheet.isShowing());
        }
        Intent intent = pick(console, list, 0, R.id.tv_dg_hc, HistoryActivity.class);
        assertEquals("2001 3001 温度 ℃", intent.getStringExtra("deviceId") + " " + intent.getStringExtra("sensorId") + " "
                + intent.getStringExtra("sensorName") + " " + intent.getStringExtra("unit"));
        intent = pick(console, list, 7, R.id.tv_dg_hl, ListActivity.class);
        assertEquals("3008 状态", intent.getStringExtra("sensorId") + " " + intent.getStringExtra("sensorName"));
        intent = pick(console, list, 2, R.id.tv_dg_ht, MapActivity.class);
        // The position is passed twice, as lat/lng and as mLat/mLng, with full precision rather
        // than the rounded row text.
        assertEquals("22.5405 113.9345 22.5405 113.9345 2001 3003 2026-12-16 09:30:00 定位", intent.getStringExtra("lat") + " " + intent.getStringExtra("lng")
                + " " + intent.getStringExtra("mLat") + " " + intent.getStringExtra("mLng") + " " + intent.getStringExtra("deviceId") + " "
                + intent.getStringExtra("sensorId") + " " + intent.getStringExtra("updateDateTime") + " " + intent.getStringExtra("sensorName"));
        intent = pick(console, list, 6, R.id.tv_dg_rv, VideoActivity.class);
        assertEquals("at.demo demo-appkey demo-secret https://www.tlink.io/video/3007/live.m3u8 https://www.tlink.io/video/3007/replay.m3u8 摄像头",
                intent.getStringExtra("accessToken") + " " + intent.getStringExtra("appkey") + " " + intent.getStringExtra("secret") + " "
                        + intent.getStringExtra("live") + " " + intent.getStringExtra("replay") + " " + intent.getStringExtra("sensorName"));
        intent = pick(console, list, 4, R.id.tv_dg_tg, TriggerActivity.class);
        assertEquals("2001 3005", intent.getStringExtra("deviceId") + " " + intent.getStringExtra("sensorId"));
    }

    @Test
    public void aPageThatComesAfterTheConsoleClosedOpensNoSocket() throws Exception {
        // The console is destroyed before its first page arrives; the page still binds 20 rows,
        // but the socket field must stay null afterwards.
        ActivityController<ConsoleActivity> console = startConsole();
        console.pause().stop().destroy();
        RecyclerView list = console.get().findViewById(R.id.recyclerView_console);
        waitFor(() -> count(list) == 20);
        // Lets any remaining queued work run, so the null check comes after a socket could have
        // been opened.
        settle();
        assertNull(ReflectionHelpers.getField(console.get(), "webSocketClient"));
    }

    /**
     * Lists the visible entries in a fixed order, separated by single spaces. For example, with
     * only hc, send and tg visible it returns "hc send tg", and with none visible it returns "".
     */
    private static String entries(Dialog sheet) {
        StringBuilder shown = new StringBuilder();
        int[] ids = {R.id.tv_dg_hc, R.id.tv_dg_hl, R.id.tv_dg_ht, R.id.tv_dg_rv, R.id.tv_dg_send, R.id.tv_dg_tg};
        String[] names = {"hc", "hl", "ht", "rv", "send", "tg"};
        for (int i = 0; i < ids.length; i++) {
            if (sheet.findViewById(ids[i]).getVisibility() == View.VISIBLE) shown.append(shown.length() == 0 ? "" : " ").append(names[i]);
        }
        return shown.toString();
    }

    /**
     * Returns the latest dialog; if the tap opened none, this is whatever dialog was shown before.
     */
    static Dialog openRowMenu(RecyclerView list, int position) {
        click(row(list, position));
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the row menu, picks an entry and returns the intent it started. */
    static Intent pick(ConsoleActivity console, RecyclerView list, int position, int entry, Class<?> screen) {
        click(openRowMenu(list, position).findViewById(entry));
        // getNextStartedActivity removes the intent from the recorded queue, so consecutive picks
        // each see only the intent their own tap started.
        Intent intent = shadowOf(console).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Logs in and opens the first device of the home grid, the one with a sensor of every type. */
    static ConsoleActivity openConsole() throws Exception {
        // Waits for the first page of 20 rows, so callers can address rows 0 to 19 directly.
        ConsoleActivity console = startConsole().get();
        RecyclerView list = console.findViewById(R.id.recyclerView_console);
        waitFor(() -> count(list) == 20);
        return console;
    }

    static ActivityController<ConsoleActivity> startConsole() throws Exception {
        MainFragmentActivity tabs = login();
        RecyclerView grid = tabs.findViewById(R.id.recyclerView_deviceF);
        // The home grid's first page is 30 tiles; tile 0 is the device whose extras appear as 2001
        // in the console intents.
        waitFor(() -> count(grid) == 30);
        click(row(grid, 0));
        return started(tabs, ConsoleActivity.class);
    }
}
