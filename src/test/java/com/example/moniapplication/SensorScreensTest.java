/*
 * Checks the four screens reached from the console's row menu. The history curve plots recorded
 * values from oldest to newest inside a padded frame. The history list pages its rows on scroll,
 * and the video screen plays the live address and then the replay. The trigger list opened from a
 * sensor shows only that sensor's alarms. Each test opens the console, captures the menu's intent
 * with pick and builds the target activity from it.
 */
package com.example.moniapplication;

import android.content.Intent;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.example.moniapplication.ConsoleTest.openConsole;
import static com.example.moniapplication.ConsoleTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SensorScreensTest extends AppTestBase {
    @Test
    public void historyCurveDrawsTheRecordedValuesFromOldestToNewest() throws Exception {
        ConsoleActivity console = openConsole();
        Intent intent = pick(console, console.findViewById(R.id.recyclerView_console), 0, R.id.tv_dg_hc, HistoryActivity.class);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        assertEquals("温度", history.getSupportActionBar().getTitle().toString());
        HistoryActivity.CurveView curve = history.findViewById(R.id.curveView);
        // points() holds x,y pairs, so 60 floats are 30 points.
        waitFor(() -> curve.points().length == 60);
        float[] xy = curve.points();
        // Worked layout: the first x sits at the 48-pixel padding, and the last x, at index 58,
        // sits 48 pixels from the right edge.
        assertEquals(48f, xy[0], 0.01f);
        assertEquals(curve.getWidth() - 48f, xy[58], 0.01f);
        // the oldest value, 20.0, is the lowest and sits at the bottom
        assertEquals(curve.getHeight() - 48f, xy[1], 0.01f);
    }

    @Test
    public void historyListShowsTimesAndValuesAndPagesOnScroll() throws Exception {
        ConsoleActivity console = openConsole();
        Intent intent = pick(console, console.findViewById(R.id.recyclerView_console), 7, R.id.tv_dg_hl, ListActivity.class);
        ListActivity screen = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        assertEquals("状态", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recyclerView_list);
        waitFor(() -> count(list) == 20);
        assertEquals("2026-12-16 08:00:00", rowText(list, 0, R.id.tv_addTime));
        assertEquals("运行正常", rowText(list, 0, R.id.tv_value).trim());
        scrollForNextPage(list);
        // The second page holds only 5 rows, giving 25, with row 24 the oldest time.
        assertEquals(25, count(list));
        assertEquals("2026-12-16 00:00:00", rowText(list, 24, R.id.tv_addTime));
    }

    @Test
    public void videoPlaysTheLiveAddressAndSwitchesToReplay() throws Exception {
        ConsoleActivity console = openConsole();
        Intent intent = pick(console, console.findViewById(R.id.recyclerView_console), 6, R.id.tv_dg_rv, VideoActivity.class);
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        VideoView view = video.findViewById(R.id.videoView);
        // The shadow VideoView reports the URI set on the view; playback must start without any
        // tap.
        assertEquals("https://www.tlink.io/video/3007/live.m3u8", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
        click(video.findViewById(R.id.btn_replay));
        // Replay swaps the URI and keeps the view playing.
        assertEquals("https://www.tlink.io/video/3007/replay.m3u8", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());
    }

    @Test
    public void sensorAlarmsListOnlyThatSensor() throws Exception {
        ConsoleActivity console = openConsole();
        Intent intent = pick(console, console.findViewById(R.id.recyclerView_console), 0, R.id.tv_dg_tg, TriggerActivity.class);
        TriggerActivity alarms = Robolectric.buildActivity(TriggerActivity.class, intent).setup().get();
        RecyclerView list = alarms.findViewById(R.id.recyclerView_trigger);
        // Only the 10 alarms of the picked sensor are listed, far fewer than the 41 in the full
        // alarm list.
        waitFor(() -> count(list) == 10);
        assertEquals("综合监测站 温度 39.5", rowText(list, 0, R.id.tv_deviceName) + " " + rowText(list, 0, R.id.tv_sensorName)
                + " " + rowText(list, 0, R.id.tv_triggerVal));
    }
}
