/*
 * Lists every device of the logged-in account with a state label, fetching them 50 at a time.
 * getDevices posts the current page, and MainActivity.post runs callback on the main thread.
 * callback appends each device's fields to six parallel lists and takes currPage and pages from
 * the reply. handler then refreshes the list and, while pages remain, asks for the next one, so
 * all pages load one after another without user action. A tap on a row passes that device's id,
 * name and coordinates to ConsoleActivity.
 */
package com.example.moniapplication;

import android.content.Intent;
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
 * Device view: every device of the account, fetched 50 a page until the last page, with its
 * online and alarm state; tapping one opens its console.
 */
public class RemoteActivity extends AppCompatActivity {
    private RecyclerView.Adapter adapter;
    /**
     * currPage is the page to ask for next and is overwritten by each reply; pages stays 0 until
     * the first reply.
     */
    private int currPage = 1, pages;
    /**
     * Parallel lists indexed by row position: entry i of each list belongs to the same device.
     */
    private ArrayList<String> deviceId, deviceName, isLine, isAlarms, lat, lng;
    //服务器返回的结果
    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.sendEmptyMessage(101);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                // Taking currPage from the reply keeps the next request one past the page actually
                // received.
                currPage = jsonObject.getInt("currPage");
                pages = jsonObject.getInt("pages");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject device = jsonArray.getJSONObject(i);
                    // All six fields are read as strings, flags and coordinates included; a
                    // missing field throws JSONException, which handler shows as the no-device
                    // toast.
                    deviceId.add(device.getString("id"));
                    deviceName.add(device.getString("deviceName"));
                    isLine.add(device.getString("isLine"));
                    isAlarms.add(device.getString("isAlarms"));
                    lat.add(device.getString("lat"));
                    lng.add(device.getString("lng"));
                }
                // Posted even when dataList is empty; the list then stays as it was.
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
                case 100: //一页获取成功，继续获取下一页
                    adapter.notifyDataSetChanged();
                    // Example: with pages 3, the reply for page 1 requests page 2, and the reply
                    // for page 2 requests page 3. After page 3 this test fails and loading stops,
                    // and each request waits for the previous reply.
                    if (currPage < pages) {
                        currPage++;
                        getDevices();
                    }
                    break;
                case 101:
                    Toast.makeText(RemoteActivity.this, getResources().getString(R.string.link_failed), Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    // Any reply that cannot be parsed, including one without dataList, is shown as
                    // having no device.
                    Toast.makeText(RemoteActivity.this, getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        Toolbar toolbar = findViewById(R.id.toolbar_remote);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Created before getDevices, so the first reply has lists to append to.
        deviceId = new ArrayList<>();
        deviceName = new ArrayList<>();
        isLine = new ArrayList<>();
        isAlarms = new ArrayList<>();
        lat = new ArrayList<>();
        lng = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.recyclerView_remote);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        getDevices();
    }

    private void getDevices() {
        String userId = getSharedPreferences("login", MODE_PRIVATE).getString("userId", "");
        // The page size is fixed at 50; the userId written at login is quoted as a JSON string.
        MainActivity.post(this, "/api/device/getDevices", "{\"userId\": " + JSONObject.quote(userId) + ",\"currPage\":" + currPage + ",\"pageSize\":50}", callback);
    }

    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(RemoteActivity.this).inflate(R.layout.layout_item_device, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
            holder.textView.setText(deviceName.get(position));
            // Grey offline, red online with an alarm, green online.
            if (!isLine.get(position).equals("1")) {
                holder.textView_cnt.setText(getResources().getString(R.string.console_unLine));
                holder.textView_cnt.setTextColor(0xFF7F7F7F);
            } else if (isAlarms.get(position).equals("1")) {
                holder.textView_cnt.setText(getResources().getString(R.string.alarm));
                holder.textView_cnt.setTextColor(0xFFFA5251);
            } else {
                holder.textView_cnt.setText(getResources().getString(R.string.console_Line));
                holder.textView_cnt.setTextColor(0xFF08C261);
            }
            // The listener is set again on every bind, so a recycled row opens the device now
            // shown at its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RemoteActivity.this, ConsoleActivity.class);
                    intent.putExtra("deviceId", deviceId.get(position));
                    intent.putExtra("deviceName", deviceName.get(position));
                    // The coordinates are passed on as the strings the server sent.
                    intent.putExtra("lat", lat.get(position));
                    intent.putExtra("lng", lng.get(position));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows deviceId; the other five lists are appended in the same loop.
            return deviceId.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView textView, textView_cnt;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.textView_device_deviceName);
                textView_cnt = itemView.findViewById(R.id.textView_cnt);
            }
        }
    }
}
