/*
 * Shows a sensor's recorded values and times in a list and loads them in pages of 20. onCreate
 * asks for page 1, and MainActivity.post hands each reply to callback on the main thread. callback
 * appends to the parallel value and addTime lists and records the server's currPage, pages and
 * rowCount, after which handler refreshes the adapter. The scroll listener asks for the next page
 * only when the last row is fully visible, more rows exist and no request is in flight, which the
 * loading flag tracks. getSensorHistory is static, so HistoryActivity sends the same request.
 */
package com.example.moniapplication;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sensor's recorded values with their times, newest first, 20 a page, the next page loading when
 * the last row comes into view.
 */
public class ListActivity extends AppCompatActivity {
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;
    private String deviceId, sensorId, unit;
    /**
     * currPage starts at 1 and is overwritten by each reply; pages and rowCount stay 0 until the
     * first reply, so the scroll listener cannot load before then.
     */
    private int currPage = 1, pages, rowCount;
    /**
     * True from the moment a next page is asked for until its reply or failure arrives, so
     * repeated scroll events at the bottom send a single request.
     */
    private boolean loading;
    /**
     * Parallel lists: the row at position i shows addTime[i] and value[i]; both grow only by
     * appending in callback.
     */
    private ArrayList<String> value, addTime;
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();
            // Example: with rowCount 45, 20 rows loaded, position 19 fully visible, currPage 1 of
            // 3 pages and nothing pending, page 2 is requested. Once all 45 rows are loaded the
            // first test fails and scrolling loads nothing more.
            if (totalItemCount < rowCount && totalItemCount > 0 && lastVisibleItem + 1 == totalItemCount && currPage < pages && !loading) {
                loading = true;
                // Incremented before the request so that the number sent is the next page; the
                // reply's currPage then overwrites it.
                currPage++;
                getSensorHistory(ListActivity.this, deviceId, sensorId, currPage, 20, callback);
            }
        }
    };
    //服务器返回的结果
    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Cleared on failure too, so a later scroll can start another request.
            loading = false;
            handler.sendEmptyMessage(101);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Cleared before parsing, so a reply that cannot be parsed still lets a later scroll
            // ask again.
            loading = false;
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                // The server's counters replace the local ones, so currPage matches the page that
                // was actually returned.
                currPage = jsonObject.getInt("currPage");
                pages = jsonObject.getInt("pages");
                rowCount = jsonObject.getInt("rowCount");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Values are kept as the server's strings and shown as sent, without number
                    // formatting.
                    value.add(jsonArray.getJSONObject(i).getString("value"));
                    addTime.add(jsonArray.getJSONObject(i).getString("addTime"));
                }
                handler.sendEmptyMessage(100);
            } catch (JSONException e) {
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
                    // The adapter reads the lists directly, so rebinding everything shows the rows
                    // that were just appended.
                    adapter.notifyDataSetChanged();
                    break;
                case 101:
                    Toast.makeText(ListActivity.this, getResources().getString(R.string.link_failed), Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(ListActivity.this, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        deviceId = extras.getString("deviceId");
        sensorId = extras.getString("sensorId");
        unit = extras.getString("unit");
        getSupportActionBar().setTitle(extras.getString("sensorName"));
        value = new ArrayList<>();
        addTime = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.recyclerView_list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
        // The first page; later pages come only from the scroll listener.
        getSensorHistory(this, deviceId, sensorId, currPage, 20, callback);
    }

    /** Asks for one page of a sensor's recorded values (dataList of value and addTime, newest first). */
    static void getSensorHistory(Context context, String deviceId, String sensorId, int currPage, int pageSize, okhttp3.Callback callback) {
        // userId was stored in these preferences by a successful login in MainActivity.
        String userId = context.getSharedPreferences("login", MODE_PRIVATE).getString("userId", "");
        // JSONObject.quote escapes each string and wraps it in quotes, so ids with quotes or
        // backslashes still form valid JSON; the page numbers go in as bare numbers.
        MainActivity.post(context, "/api/device/getSensorHistory", "{\"userId\":" + JSONObject.quote(userId) + ",\"deviceId\":" + JSONObject.quote(deviceId)
                + ",\"sensorId\":" + JSONObject.quote(sensorId) + ",\"currPage\":" + currPage + ",\"pageSize\":" + pageSize + "}", callback);
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ListActivity.this).inflate(R.layout.layout_item_history, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.tv_addTime.setText(addTime.get(position));
            // Each value is shown with the sensor's unit from the intent extras, after a space.
            holder.tv_value.setText(value.get(position) + " " + unit);
        }

        @Override
        public int getItemCount() {
            // Counts value; for each entry, addTime is appended right after it.
            return value.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tv_addTime, tv_value;

            MyViewHolder(View itemView) {
                super(itemView);
                tv_addTime = itemView.findViewById(R.id.tv_addTime);
                tv_value = itemView.findViewById(R.id.tv_value);
            }
        }
    }
}
