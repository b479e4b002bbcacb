/*
 * Shows the user's devices as a paged two-column grid, filtered by a group picked in the
 * navigation drawer. Startup fetches the group list, and its reply goes to the handler, which
 * rebuilds the drawer menu, selects the first group and requests page one of its devices. Each
 * page reply appends to parallel lists that the adapter reads by position, and scrolling to the
 * last fully visible cell requests the next page. Choosing a drawer item clears those lists and
 * restarts at page one, and devicesCall marks the only page request whose reply may still be
 * applied.
 */
package com.example.moniapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private final static int REQUEST_CODE = 111;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private GridLayoutManager layoutManager;

    /**
     * Parallel lists, one entry per device, all indexed by adapter position and appended to
     * together by the page callback. The adapter's item count is taken from deviceId alone, so
     * clearing only deviceId empties the grid.
     */
    private ArrayList<String> iocUrl, deviceName, isAlarms, isDelete, isLine, deviceId, lat, lng;
    private ArrayList<String> group_name;
    /**
     * Parallel per-group lists filled from the group reply. The entries at the same index give the
     * menu item id, its order and its title.
     */
    private ArrayList<Integer> group_id, group_orderno;
    /**
     * Filter values sent with every page request. They are set by a drawer selection or by the
     * default choice made after the groups load.
     */
    private String groupId, delete;

    /**
     * The page to request next. A page reply overwrites it with the server's own currPage, and a
     * drawer selection resets it to 1.
     */
    private int currPage = 1;
    /**
     * Both values come from the last page reply and start at 0. Because rowCount is 0 until then,
     * the scroll listener asks for no further page before the first page arrives.
     */
    private int pages, rowCount;
    // The page request in flight, if any; a reply to any other request is stale and dropped.
    private Call devicesCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar_deviceH);
        ((AppCompatActivity) this.getActivity()).setSupportActionBar(toolbar);
        // Sets the overflow menu's icon to the add drawable, so the options from menu_device open
        // from that icon.
        toolbar.setOverflowIcon(this.getActivity().getDrawable(R.drawable.ic_add));

        drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        navigationView = getActivity().findViewById(R.id.navigation);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
                // Halts any fling still moving the grid when the drawer opens.
                recyclerView.stopScroll();
            }
        });
        navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener);

        iocUrl = new ArrayList<>();
        deviceName = new ArrayList<>();
        isAlarms = new ArrayList<>();
        isDelete =  new ArrayList<>();
        isLine =  new ArrayList<>();
        deviceId = new ArrayList<>();
        lat = new ArrayList<>();
        lng = new ArrayList<>();
        group_id = new ArrayList<>();
        group_name = new ArrayList<>();
        group_orderno = new ArrayList<>();

        // The grid is built only after the lists exist, because the adapter reads them as soon as
        // it is attached.
        recyclerView = getActivity().findViewById(R.id.recyclerView_deviceF);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);

        // Starts the chain: the group reply leads to the first device page, so the grid stays
        // empty until both requests succeed.
        getDeviceGroup();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_device, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The two activity items return true at once or after the switch. Any id not listed falls
        // through to the superclass.
        switch (item.getItemId()){
            case R.id.device_view:
                startActivity(new Intent(getActivity(), RemoteActivity.class));
                return true;
            case R.id.alarm_record:
                startActivity(new Intent(getActivity(), TriggerActivity.class));
                break;
            case R.id.action_qrcode:
                break;
            case R.id.action_blue:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only replies to REQUEST_CODE that carry extras are handled. A result_type of 1 shows the
        // returned string, 2 shows a failure toast, and any other type shows nothing.
        if (requestCode == REQUEST_CODE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            if (bundle.getInt("result_type") == 1) {
                String result = bundle.getString("result_string");
                Toast.makeText(getActivity(), "解析结果:" + result, Toast.LENGTH_LONG).show();
            } else if (bundle.getInt("result_type") == 2) {
                Toast.makeText(getActivity(), "解析二维码失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void initPermission() {
        // Asks only for the permissions that CheckPermissionUtils returns. An empty array means
        // there is nothing to request, and 100 is the request code.
        String[] permissions = CheckPermissionUtils.checkPermission(getActivity());
        if (permissions.length != 0) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 100);
        }
    }

    //调用onActivityCreated后调用onStart方法
    @Override
    public void onStart() {
        super.onStart();


    }

    private void getDeviceGroup() {

        // Credentials come from the "login" preferences, and each one defaults to an empty string
        // when missing. The userId is spliced into a JSON text body, which is sent with the app id
        // header and a bearer token.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("login", Activity.MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", "");
        String clientId = sharedPreferences.getString("clientId", "");
        String access_token = sharedPreferences.getString("access_token", "");

        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        String url = "https://api.tlink.io/api/device/getDeviceGroup";
        RequestBody requestBody = RequestBody.create(mediaType, "{\"userId\": \"" + userId + "\"}");
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token);
        final Request request = builder.build();
        Call call = okHttpClient.newCall(request);
        // The group callback runs on OkHttp's worker thread, so it only fills the lists and leaves
        // menu changes to the handler.
        call.enqueue(callback_group);
    }

    private void getDevices() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("login", Activity.MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", "");
        String clientId = sharedPreferences.getString("clientId", "");
        String access_token = sharedPreferences.getString("access_token", "");

        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        String url = "https://api.tlink.io/api/device/getDevices";
        // Asks for page currPage with a fixed page size of 30. For example, a rowCount of 75 gives
        // 3 pages, with 30, 30 and 15 devices.
        RequestBody requestBody = RequestBody.create(mediaType, "{\"userId\": \"" + userId + "\",\"currPage\":" + currPage + ",\"pageSize\":30,\"groupId\":\"" + groupId + "\",\"isDelete\":\"" + delete + "\"}");
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token);
        final Request request = builder.build();
        // The call is stored before it is enqueued, so the callback's identity check recognises
        // this request. Any earlier call still in flight no longer matches and its reply is
        // dropped.
        devicesCall = okHttpClient.newCall(request);
        devicesCall.enqueue(MainActivity.onMainThread(callback));
    }

    private NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Clears the grid and restarts at page one before the new filter is requested, so rows
            // from the previous group are never mixed with the new ones.
            drawerLayout.closeDrawers();
            currPage = 1;
            iocUrl.clear();
            deviceName.clear();
            isAlarms.clear();
            isDelete.clear();
            isLine.clear();
            deviceId.clear();
            lat.clear();
            lng.clear();
            adapter.notifyDataSetChanged();
            // Group 0 items are the server's groups, added with their group id as the item id, so
            // the item id is sent as groupId with delete "0". Group 1 holds the two fixed items:
            // 4893 sends an empty groupId with delete "2", and 4894 sends it with delete "1".
            if (item.getGroupId() == 0){
                groupId = String.valueOf(item.getItemId());
                delete = "0";
            }
            else if (item.getGroupId()==1){
                switch (item.getItemId()){
                    case 4893: groupId = "";delete = "2";break;
                    case 4894: groupId = "";delete = "1";break;
                }
            }
            getDevices();
            return true;
        }
    };

    private Callback callback_group = new Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            // A failed group request goes through the same 102 path as a failed page request: it
            // shows the link-failure toast, and the drawer keeps whatever menu it had.
            handler.sendEmptyMessage(102);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonArray = jsonObject.getJSONArray("groupList");
                // The lists are cleared only after the reply parses as an object with a groupList,
                // so a malformed reply leaves the previous groups untouched.
                group_id.clear();
                group_name.clear();
                group_orderno.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    group_id.add(jsonArray.getJSONObject(i).getInt("id"));
                    group_name.add(jsonArray.getJSONObject(i).getString("name"));
                    group_orderno.add(jsonArray.getJSONObject(i).getInt("orderno"));
                }
                handler.sendEmptyMessage(200);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(101);
            }
        }
    };

    private Callback callback = new Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            // A failure for a request that has since been replaced is ignored. Clearing
            // devicesCall lets scrolling ask for a page again.
            if (call != devicesCall) return;
            devicesCall = null;
            handler.sendEmptyMessage(102);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            if (call != devicesCall) return;
            devicesCall = null;
            try {
                // Runs on the main thread (MainActivity.onMainThread); the adapter is only notified
                // later through handler with 100.
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                // The paging values follow the server. rowCount later stops scroll loading once
                // the grid holds that many devices.
                currPage=jsonObject.getInt("currPage");
                pages=jsonObject.getInt("pages");
                rowCount=jsonObject.getInt("rowCount");
                // If one entry lacks a field, the entries before it have already been appended to
                // some lists, and the handler then gets 101 instead of 100.
                for (int i = 0; i < jsonArray.length(); i++) {
                    iocUrl.add(jsonArray.getJSONObject(i).getString("iocUrl"));
                    deviceName.add(jsonArray.getJSONObject(i).getString("deviceName"));
                    isAlarms.add(jsonArray.getJSONObject(i).getString("isAlarms"));
                    isDelete.add(jsonArray.getJSONObject(i).getString("isDelete"));
                    isLine.add(jsonArray.getJSONObject(i).getString("isLine"));
                    deviceId.add(jsonArray.getJSONObject(i).getString("id"));
                    lat.add(jsonArray.getJSONObject(i).getString("lat"));
                    lng.add(jsonArray.getJSONObject(i).getString("lng"));
                }
                handler.sendEmptyMessage(100);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(101);
            }
        }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Example with rowCount 75 and pages 3: after page 1 the grid holds 30 items, so the
            // last fully visible position 29 gives 29+1 == 30, and page 2 is requested. Once 75
            // items are held, 75 < 75 fails and loading stops.
            int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();//获取最后一个完全显示的ItemPosition
            int totalItemCount = layoutManager.getItemCount();
            if (totalItemCount < rowCount && totalItemCount > 0) {
                if (lastVisibleItemPosition+1 == totalItemCount) {
                    // currPage is raised before the request, and no other page is asked while
                    // one is on its way; paging stops at pages.
                    if (currPage< pages && devicesCall == null){
                        currPage=currPage+1;
                        getDevices();
                    }
                }
            }
        }
    };


    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_device, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.textView.setText(deviceName.get(position));
            // An icon path without "http" is treated as relative and is prefixed with a fixed site
            // address. Both forms are loaded through Glide with a circle crop.
            if (iocUrl.get(position).contains("http"))
                Glide.with(getActivity()).load(iocUrl.get(position)).apply(new RequestOptions().circleCrop()).into(holder.imageView);
            else Glide.with(getActivity()).load("https://www.tlink.io" + iocUrl.get(position)).apply(new RequestOptions().circleCrop()).into(holder.imageView);

            // The status badge is chosen in this order: delete flag "1", then "2", then online
            // with an alarm, then online, then offline. Each branch resets the text, background
            // and colour it uses, because recycled holders keep values from earlier rows.
            if (isDelete.get(position).equals("1")){
                holder.textView_cnt.setText("");
                holder.textView_cnt.setBackground(getResources().getDrawable(R.drawable.ic_deleted));
            } else if (isDelete.get(position).equals("2")) {
                holder.textView_cnt.setText("");
                holder.textView_cnt.setBackground(getResources().getDrawable(R.drawable.ic_disabled1));
            } else if (isLine.get(position).equals("1")){
                if (isAlarms.get(position).equals("1")){
                    holder.textView_cnt.setText("");
                    holder.textView_cnt.setBackground(getResources().getDrawable(R.drawable.ic_alarm2));
                }
                else{
                    holder.textView_cnt.setText(getResources().getString(R.string.console_Line));
                    holder.textView_cnt.setTextColor(0xFF08C261);
                    holder.textView_cnt.setBackground(null);
                }
            } else {
                holder.textView_cnt.setText(getResources().getString(R.string.console_unLine));
                holder.textView_cnt.setTextColor(0xFF7F7F7F);
                holder.textView_cnt.setBackground(null);
            }

            //点击跳转
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ConsoleActivity.class);
                    intent.putExtra("deviceId", deviceId.get(position));
                    intent.putExtra("deviceName", deviceName.get(position));
                    intent.putExtra("lat", lat.get(position));
                    intent.putExtra("lng", lng.get(position));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Only deviceId is counted, which is why the 101 and 102 paths clear just that list to
            // blank the grid.
            return deviceId.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView textView, textView_cnt;
            ImageView imageView;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView_deviceIoc);
                textView = itemView.findViewById(R.id.textView_device_deviceName);
                textView_cnt = itemView.findViewById(R.id.textView_cnt);
            }
        }
    }


    //消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply that comes after the fragment has left its activity has nothing to show.
            if (!isAdded()) return;
            switch (msg.what) {
                case 100: adapter.notifyDataSetChanged();
                    // Only the combined list is checked, so this toast appears when the reply
                    // brings no devices and the grid is still empty.
                    if (deviceId.size()==0) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 101: deviceId.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
                    break;
                case 102: deviceId.clear();
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), getResources().getString(R.string.link_failed), Toast.LENGTH_SHORT).show();
                    break;
                case 200:
                    // The menu is rebuilt from scratch: the two fixed items go in group 1 with
                    // order 0, and each server group goes in group 0 with its orderno as its
                    // order. Making both groups exclusively checkable keeps the highlight on one
                    // item per group.
                    navigationView.getMenu().clear();
                    navigationView.getMenu().add(1, 4893, 0, getResources().getString(R.string.device_disabled)).setIcon(R.drawable.ic_disabled_group);
                    navigationView.getMenu().add(1, 4894, 0, getResources().getString(R.string.device_deleted)).setIcon(R.drawable.ic_deleted_group);
                    for (int i = 0; i < group_id.size(); i++) {
                        navigationView.getMenu().add(0, group_id.get(i), group_orderno.get(i), group_name.get(i)).setIcon(R.drawable.ic_group_mark);
                    }
                    navigationView.getMenu().setGroupCheckable(0, true, true);
                    navigationView.getMenu().setGroupCheckable(1, true, true);
                    // After the menu is built, the first group in response order becomes the
                    // selection and its first page is loaded; an account without groups loads none.
                    if (group_id.isEmpty()) break;
                    groupId = String.valueOf(group_id.get(0));
                    delete="0";
                    navigationView.setCheckedItem(group_id.get(0));
                    getDevices();
                    break;
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment receives neither onCreateOptionsMenu nor
        // onOptionsItemSelected, and the toolbar shows no device menu.
        setHasOptionsMenu(true);

    }



}
