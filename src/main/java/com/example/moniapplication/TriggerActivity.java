/*
 * Shows a paged, growing list of alarm trigger records for the device and sensor ids passed in the
 * launching intent. onCreate builds the RecyclerView and five parallel lists, then requests the
 * first page; the scroll listener asks for the next page once the last row is fully visible and
 * more pages remain. The callback parses each JSON response, updates the paging fields, appends
 * one entry per record to every list and posts a what code to the handler, which refreshes the
 * adapter or shows a toast. The adapter reads row i from the same index of all five lists.
 */
package com.example.moniapplication;

import android.content.Intent;
import android.content.SharedPreferences;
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;
    private String deviceId,sensorId;
    /**
     * currPage is the page sent in the next request and is overwritten by the server's value;
     * pages and rowCount stay 0 until the first response, so the scroll listener cannot page
     * before data exists.
     */
    private int currPage = 1,pages,rowCount;
    /**
     * Set only by the scroll listener and cleared in both callback paths, so at most one
     * scroll-triggered request is outstanding at a time.
     */
    private boolean loading;
    /**
     * Parallel lists: index i of each list belongs to the same alarm record.
     */
    private ArrayList<String> deviceName,sensorName,triggerContent,triggerDate,triggerVal;
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Returns -1 when no row is fully visible, which can never equal totalItemCount - 1
            // for a non-empty list.
            int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
            //得到当前显示的最后一个item的view
            int totalItemCount = layoutManager.getItemCount();
            //获取正在加载的view个数
            if (totalItemCount < rowCount && totalItemCount > 0) {
                if ((lastVisibleItem + 1) == totalItemCount) {
                    if (currPage<pages && !loading) {
                        loading = true;
                        // Incremented before the call because getAlarmsHistory reads currPage from
                        // the field to build the request body.
                        currPage++;
                        getAlarmsHistory();
                    }
                }
            }
        }
    };
    //服务器返回的结果
    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Clearing the flag lets the next scroll to the bottom try again.
            loading = false;
            handler.sendEmptyMessage(101);
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            loading = false;
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                // The server's paging values replace the local ones, so the scroll check always
                // uses the latest totals.
                currPage = jsonObject.getInt("currPage");
                pages = jsonObject.getInt("pages");
                rowCount = jsonObject.getInt("rowCount");
                for (int i=0;i<jsonArray.length();i++){
                    deviceName.add(jsonArray.getJSONObject(i).getString("deviceName"));
                    sensorName.add(jsonArray.getJSONObject(i).getString("sensorName"));
                    //解析触发内容，只取最后的信息
                    String content = jsonArray.getJSONObject(i).getString("triggerContent");
                    // Keeps only the text after the last colon: "a:b:c" gives index 3 and
                    // substring(4) = "c"; with no colon lastIndexOf is -1 and the whole string is
                    // kept.
                    triggerContent.add(content.substring(content.lastIndexOf(":")+1));
                    triggerDate.add(jsonArray.getJSONObject(i).getString("triggerDate"));
                    triggerVal.add(jsonArray.getJSONObject(i).getString("triggerVal"));
                }
                handler.sendEmptyMessage(100);
            } catch (JSONException e) {
                e.printStackTrace();
                // Any missing key or malformed body, including an absent dataList, ends here and
                // shows the no-data toast; records appended before the failure stay in the lists.
                handler.sendEmptyMessage(102);
            }
        }
    };
    //回调发来的消息
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // 100 means rows were appended, 101 means the request failed, 102 means the response
            // could not be parsed.
            switch (msg.what){
                case 100: //获取成功
                    adapter.notifyDataSetChanged();
                    break;
                case 101: //获取失败
                    Toast.makeText(TriggerActivity.this,getResources().getString(R.string.link_failed),Toast.LENGTH_SHORT).show();
                    break;
                case 102: //没有数据
                    Toast.makeText(TriggerActivity.this,getResources().getString(R.string.no_data),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger);
        Toolbar toolbar = findViewById(R.id.toolbar_trigger);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //获取传过来的数据
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceId");
        sensorId = intent.getStringExtra("sensorId");
        //填充列表
        recyclerView = findViewById(R.id.recyclerView_trigger);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this,RecyclerView.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads the activity's lists directly, so appending to them and calling
        // notifyDataSetChanged is all a refresh needs.
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
        // The lists are created before the first request so the callback always has lists to
        // append to.
        deviceName = new ArrayList<>();
        sensorName = new ArrayList<>();
        triggerContent=new ArrayList<>();
        triggerDate = new ArrayList<>();
        triggerVal = new ArrayList<>();
        getAlarmsHistory();
    }

    /**
     * Builds a POST for page currPage with a fixed page size of 20, taking user id, app id and
     * token from the "login" preferences (an empty string when a key is missing).
     */
    private void getAlarmsHistory(){
        SharedPreferences spf = getSharedPreferences("login",MODE_PRIVATE);
        String userId = spf.getString("userId","");
        String clientId  = spf.getString("clientId","");
        String accessToken = spf.getString("access_token","");
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        String json = "{\"userId\": \""+userId+"\",\"deviceId\":\""+ deviceId+"\",\"sensorId\":\""+sensorId+"\",\"currPage\":"+currPage+",\"pageSize\":20}";
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .url("https://api.tlink.io/api/alarms/getAlarmsHistory")//请求的url
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + accessToken)
                .build();
        // enqueue returns at once; the result arrives through the callback after it is passed
        // through MainActivity.onMainThread.
        client.newCall(request).enqueue(MainActivity.onMainThread(callback));
        //通过client发起请求
    }

    /**
     * Binds each row from the five parallel lists; it holds no data of its own.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{
        //创建viewholder
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TriggerActivity.this).inflate(R.layout.layout_item_trigger,parent,false);
            return new MyAdapter.MyViewHolder(view);
        }

        //绑定viewholder
        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // position indexes all five lists, which relies on the callback adding exactly one
            // entry to each list per record.
            holder.tv_triggerContent.setText(triggerContent.get(position));
            holder.tv_triggerDate.setText(triggerDate.get(position));
            holder.tv_deviceName.setText(deviceName.get(position));
            holder.tv_sensorName.setText(sensorName.get(position));
            holder.tv_triggerVal.setText(triggerVal.get(position));
        }

        @Override
        public int getItemCount() {
            // deviceName stands for all five lists because they grow together.
            return deviceName.size();
        }
        //自定义的viewholder
        private class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_triggerContent,tv_triggerDate,tv_deviceName,tv_sensorName,tv_triggerVal;
            MyViewHolder(View itemView) {
                super(itemView);
                tv_triggerContent = itemView.findViewById(R.id.tv_triggerContent);
                tv_triggerDate = itemView.findViewById(R.id.tv_triggerDate);
                tv_deviceName = itemView.findViewById(R.id.tv_deviceName);
                tv_sensorName = itemView.findViewById(R.id.tv_sensorName);
                tv_triggerVal = itemView.findViewById(R.id.tv_triggerVal);
            }
        }
    }
}
