/*
 * Fetches one page of up to 100 recorded values for the sensor named in the intent extras and
 * draws them as a curve. The request goes through ListActivity.getSensorHistory, and
 * MainActivity.post hands its reply to callback on the main thread. callback reverses the
 * newest-first list into times and values, then posts 100, 101 or 102 to handler, which either
 * gives both lists to CurveView or shows a toast. CurveView holds the activity's own list objects
 * rather than copies. It places each point by scaling between the first and last time and between
 * the lowest and highest value.
 */
package com.example.moniapplication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sensor's recorded values drawn as a curve of value over time, oldest on the left.
 */
public class HistoryActivity extends AppCompatActivity {
    private CurveView curveView;
    /**
     * Parallel lists filled by callback: index i of times, in epoch milliseconds, matches index i
     * of values, oldest first.
     */
    private final ArrayList<Long> times = new ArrayList<>();
    private final ArrayList<Double> values = new ArrayList<>();
    //服务器返回的结果
    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // 101 means no reply came at all; handler turns it into the connection-failed toast.
            handler.sendEmptyMessage(101);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                JSONArray jsonArray = new JSONObject(response.body().string()).getJSONArray("dataList");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The server lists the newest first; the curve runs from the oldest.
                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    JSONObject point = jsonArray.getJSONObject(i);
                    // The format has no zone, so addTime is read in the device's default time
                    // zone; a time that cannot be parsed throws ParseException and ends in the 102
                    // branch.
                    times.add(format.parse(point.getString("addTime")).getTime());
                    values.add(point.getDouble("value"));
                }
                // An empty dataList is reported as no data instead of leaving a blank view.
                handler.sendEmptyMessage(values.isEmpty() ? 102 : 100);
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(102);
            }
        }
    };
    //回调发来的消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // setData stores these same lists and invalidates the view, so onDraw reads
                    // them on the next frame.
                    curveView.setData(times, values);
                    break;
                case 101:
                    Toast.makeText(HistoryActivity.this, getResources().getString(R.string.link_failed), Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(HistoryActivity.this, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = findViewById(R.id.toolbar_history);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        getSupportActionBar().setTitle(extras.getString("sensorName"));
        curveView = findViewById(R.id.curveView);
        // The enclosing class may set the nested class's private field directly; onDraw appends
        // the unit to both value labels.
        curveView.unit = extras.getString("unit");
        // Page 1 with a page size of 100, so at most the 100 newest values are drawn.
        ListActivity.getSensorHistory(this, extras.getString("deviceId"), extras.getString("sensorId"), 1, 100, callback);
    }

    /** Draws values against their times, scaled to fill the view, with the lowest and highest value marked. */
    public static class CurveView extends View {
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ArrayList<Long> times = new ArrayList<>();
        private ArrayList<Double> values = new ArrayList<>();
        private String unit;

        public CurveView(Context context, AttributeSet attrs) {
            super(context, attrs);
            line.setColor(0xff1187f7);
            line.setStrokeWidth(4);
            line.setStyle(Paint.Style.STROKE);
            text.setColor(Color.DKGRAY);
            text.setTextSize(32);
        }

        /**
         * Takes the lists as they are, without copying, and asks for a redraw.
         */
        void setData(ArrayList<Long> times, ArrayList<Double> values) {
            this.times = times;
            this.values = values;
            invalidate();
        }

        /** The curve's points in view coordinates: x from time, y from value, within a margin. */
        float[] points() {
            if (values.isEmpty()) return new float[0];
            float[] xy = new float[values.size() * 2];
            // A 48-pixel margin on every side: in a 1048 x 648 view the curve fills 952 x 552,
            // starting at (48, 48).
            float margin = 48, w = getWidth() - 2 * margin, h = getHeight() - 2 * margin;
            // span is at least 1 ms, so a single point, or points that share one time, do not
            // divide by zero; they all sit at the left margin.
            long t0 = times.get(0), span = Math.max(1, times.get(times.size() - 1) - t0);
            double min = Collections.min(values), range = Collections.max(values) - min;
            for (int i = 0; i < values.size(); i++) {
                // Example: with t0 = 0, span = 1000 and w = 952, a time of 500 gives x = 48 + 476
                // = 524.
                xy[2 * i] = margin + w * (times.get(i) - t0) / span;
                // Screen y grows downward, so the lowest value lands at margin + h and the highest
                // at margin; equal values give range 0 and a flat line at mid-height. Example: min
                // 10, max 30, h 552 and value 20 give y = 48 + 552 - 276 = 324.
                xy[2 * i + 1] = margin + h - (range == 0 ? h / 2 : (float) (h * (values.get(i) - min) / range));
            }
            return xy;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float[] xy = points();
            // Nothing is drawn until data arrives, which also keeps Collections.max below from
            // running on an empty list.
            if (xy.length == 0) return;
            Path path = new Path();
            path.moveTo(xy[0], xy[1]);
            for (int i = 2; i < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
            canvas.drawPath(path, line);
            // The highest value is labelled near the top-left corner and the lowest near the
            // bottom-left, where each falls on the curve.
            canvas.drawText(Collections.max(values) + " " + unit, 8, 36, text);
            canvas.drawText(Collections.min(values) + " " + unit, 8, getHeight() - 8, text);
        }
    }
}
