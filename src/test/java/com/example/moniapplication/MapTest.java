/*
 * Tests the two map screens. A position sensor's track screen shows the sensor's marker details,
 * and a picked date range draws a polyline and two timed markers, or shows a no-data toast when
 * the range is empty. The map tab places one marker per device, using a shared icon per device
 * state, and a tap fills a panel with the device and its sensors. The tap helper calls the map's
 * marker listener directly and then idles the main looper. pickRange feeds a date range straight
 * into the date picker's listeners.
 */
package com.example.moniapplication;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collection;

import static com.example.moniapplication.ConsoleTest.openConsole;
import static com.example.moniapplication.ConsoleTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTestBase {
    @Test
    public void trackShowsTheSensorAndADateRangeDrawsItsTrack() throws Exception {
        ConsoleActivity console = openConsole();
        Intent intent = pick(console, console.findViewById(R.id.recyclerView_console), 2, R.id.tv_dg_ht, MapActivity.class);
        // Robolectric records started activities without launching them, so the track screen is
        // built from the intent that pick captured.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertEquals("定位", map.getSupportActionBar().getTitle().toString());
        BaiduMap baidu = ((MapView) map.findViewById(R.id.mapView)).getMap();
        tap(baidu, 0);
        assertEquals("定位", text(map, R.id.tv_baiduMap_sm));
        assertEquals("广东省深圳市南山区科技园", text(map, R.id.tv_baiduMap_geo));
        // The coordinates are shown to two decimals: 22.5405 becomes 22.54 and 113.9345 becomes
        // 113.93.
        assertEquals("Latitude：22.54  Longitude：113.93", text(map, R.id.tv_baiduMap_latLng));
        assertEquals("2026-12-16 09:30:00", text(map, R.id.tv_baiduMap_ut));

        pickRange(map, 15, 16);
        waitFor(() -> baidu.getOverlays().size() == 3);
        // Overlay 0 is the track polyline with 12 points; overlays 1 and 2 are markers, tapped
        // below, and overlay 1 has the earlier time.
        assertEquals(12, ((Polyline) baidu.getOverlays().get(0)).getPoints().size());
        // a tenth of the track's 12.7 km diagonal is under 5 km: zoom 12
        assertEquals(12f, baidu.getMapStatus().zoom, 0f);
        tap(baidu, 1);
        assertEquals("2026-12-15 08:00:00", text(map, R.id.tv_baiduMap_ut));
        tap(baidu, 2);
        assertEquals("2026-12-16 13:00:00", text(map, R.id.tv_baiduMap_ut));
        assertEquals("Latitude：22.64  Longitude：113.99", text(map, R.id.tv_baiduMap_latLng));
        // A point with no address shows the no_found string instead of an address.
        assertEquals(string(R.string.no_found), text(map, R.id.tv_baiduMap_geo));

        pickRange(map, 1, 2);
        // Days 1 and 2 map to November in pickRange, a range with no recorded points.
        waitForToast(string(R.string.no_data));
    }

    @Test
    public void mapTabMarksEveryDeviceByStateAndATapShowsItsSensors() throws Exception {
        MainFragmentActivity tabs = login();
        ((BottomNavigationView) tabs.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.mMap);
        shadowOf(Looper.getMainLooper()).idle();
        BaiduMap baidu = ((MapView) tabs.findViewById(R.id.mapView_fm)).getMap();
        // One marker per device, 81 in all.
        waitFor(() -> baidu.getOverlays().size() == 81);
        // from Shenzhen to Shanghai, a tenth of the diagonal is between 100 and 200 km: zoom 6
        assertEquals(6f, baidu.getMapStatus().zoom, 0f);
        // 2001 and 2002 online, 2003 offline, 2004 in alarm
        assertSame(icon(baidu, 0), icon(baidu, 1));
        assertNotSame(icon(baidu, 1), icon(baidu, 2));
        assertNotSame(icon(baidu, 1), icon(baidu, 3));
        assertNotSame(icon(baidu, 2), icon(baidu, 3));

        tap(baidu, 0);
        // Advances the clock by 300 ms on top of idling, before the sensor list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView sensors = tabs.findViewById(R.id.rv_map);
        assertUntouchedOffMainThread(() -> count(sensors));
        waitFor(() -> count(sensors) == 41);
        assertEquals("综合监测站", text(tabs, R.id.tv_map_dm));
        assertEquals("广东省深圳市南山区科技园", text(tabs, R.id.tv_map_geo));
        assertEquals("2026-12-16 09:30:00", text(tabs, R.id.tv_map_ut));
        assertEquals("温度 25.6℃", rowText(sensors, 0, R.id.tv_map_sn) + " " + rowText(sensors, 0, R.id.tv_map_sv) + rowText(sensors, 0, R.id.tv_map_su));
    }

    /**
     * Icons are compared by identity, so devices in the same state must share one icon object, not
     * equal copies.
     */
    private static Object icon(BaiduMap baidu, int index) {
        return ((Marker) baidu.getOverlays().get(index)).getIcon();
    }

    private static void tap(BaiduMap baidu, int index) {
        // Calls the registered listener with overlay index as a Marker; the index must point at a
        // marker, not the polyline.
        baidu.getOnMarkerClickListener().onMarkerClick((Marker) baidu.getOverlays().get(index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the menu's date picker and confirms a range of December 2026 (or November for days 1 to 2). */
    @SuppressWarnings("unchecked")
    private static void pickRange(MapActivity map, int firstDay, int lastDay) {
        shadowOf(map).clickMenuItem(R.id.menu_map);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : map.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof MaterialDatePicker)) continue;
            Calendar day = Calendar.getInstance();
            // Days below 10 pick November, and others pick December, at noon. For example, 15 and
            // 16 become noon on December 15 and noon on December 16. The end is taken after
            // changing only the day, so month, year and hour carry over.
            day.set(2026, firstDay < 10 ? Calendar.NOVEMBER : Calendar.DECEMBER, firstDay, 12, 0);
            long first = day.getTimeInMillis();
            day.set(Calendar.DAY_OF_MONTH, lastDay);
            Collection<MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>> listeners =
                    ReflectionHelpers.getField(fragment, "onPositiveButtonClickListeners");
            for (MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> listener : listeners) {
                listener.onPositiveButtonClick(new Pair<>(first, day.getTimeInMillis()));
            }
            ((MaterialDatePicker<?>) fragment).dismiss();
        }
    }
}
