/*
 * Shows the sensors of one device named in the launching Intent, loading them page by page from an
 * HTTP API into parallel string lists that a RecyclerView adapter renders row by row. OkHttp
 * callbacks never touch views; they post numeric codes to the handler, which refreshes the list
 * and, after the first page, opens a WebSocket whose pushed readings are written back into the
 * same lists at the matching sensor's index. Tapping a row stores its index in position_global and
 * opens one shared bottom sheet whose visible actions depend on the sensor type; the sheet's click
 * listener then reads every list at that stored index. Switch taps and typed values are posted
 * back to the API, and a scroll listener asks for the next page when the last row is fully
 * visible.
 */
package com.example.moniapplication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps seventeen parallel lists, from iocUrl to updateDateTime, where index i in every list
 * describes the same sensor; the adapter, the bottom sheet actions and the push handler all rely
 * on that shared indexing.
 */
public class ConsoleActivity extends AppCompatActivity {

    private final String TAG = "TAG";
    private Toolbar toolbar;
    /**
     * Written into the page request body without quotes, as a JSON number, and compared in onPush
     * with the pushed deviceId so that pushes for other devices are ignored.
     */
    private String deviceId;
    private String deviceName;
    /**
     * The device's own coordinates from the Intent; they are passed on to MapActivity as mLat and
     * mLng next to the tapped sensor's lat and lng.
     */
    private String mLat;
    private String mLng;
    /**
     * Refreshed from every page response, so it stays null until the first page parses; switch and
     * write requests send whatever value it holds at that moment.
     */
    private String deviceNo;
    /**
     * One-based page number sent in each page request; the scroll listener advances it and the
     * response then overwrites it with the page the server reports.
     */
    private int currPage = 1;
    /**
     * Both come from the latest page response; paging stops once the list holds rowCount rows or
     * currPage has reached pages.
     */
    private int pages;
    private int rowCount;
    /**
     * Set by the scroll listener before it asks for a further page and cleared in both outcomes of
     * the page callback; the first request from onCreate does not set it.
     */
    private boolean loading;
    private RecyclerView recyclerView;
    /**
     * One dialog serves every row; each row tap hides all action rows and shows again only those
     * that fit the tapped sensor's type.
     */
    private BottomSheetDialog bottomSheetDialog;
    private LinearLayoutManager layoutManager;
    private MyAdapter myAdapter;
    /**
     * Null until the first page has loaded, replaced on every reconnect and closed in onDestroy.
     */
    private MyWebSocketClient webSocketClient;
    private String createDateTime;
    /**
     * Index of the row last tapped; it is assigned before the bottom sheet is shown and is read by
     * every action in clickListener.
     */
    private int position_global;

    //view
    private TextView tv_dg_hc;
    /**
     * Action rows inside the bottom sheet; clickListener tells them apart by view id.
     */
    private TextView tv_dg_hl;
    private TextView tv_dg_ht;
    private TextView tv_dg_rv;
    private TextView tv_dg_send;
    private TextView tv_dg_tg;
    private TextView tv_dg_cc;

    //数据
    private ArrayList<String> iocUrl;
    private ArrayList<String> sensorName;
    private ArrayList<String> sensorType;
    private ArrayList<String> switcher;
    private ArrayList<String> value;
    private ArrayList<String> isAlarm;
    private ArrayList<String> unit;
    private ArrayList<String> isLine;
    private ArrayList<String> sensorId;
    private ArrayList<String> lat;
    private ArrayList<String> lng;
    private ArrayList<String> accessToken;
    private ArrayList<String> appkey;
    private ArrayList<String> secret;
    private ArrayList<String> live;
    private ArrayList<String> replay;
    private ArrayList<String> updateDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);

        //toolbar
        toolbar = findViewById(R.id.toolbar_console);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceId");
        deviceName = intent.getStringExtra("deviceName");
        mLat = intent.getStringExtra("lat");
        mLng = intent.getStringExtra("lng");

        getSupportActionBar().setTitle(deviceName);

        // The lists start empty and only grow through appends in the page callback, which keeps
        // their sizes equal.
        iocUrl = new ArrayList<>();
        sensorName = new ArrayList<>();
        sensorType = new ArrayList<>();
        switcher = new ArrayList<>();
        value = new ArrayList<>();
        isAlarm = new ArrayList<>();
        unit = new ArrayList<>();
        isLine = new ArrayList<>();
        sensorId = new ArrayList<>();
        lat = new ArrayList<>();
        lng = new ArrayList<>();
        accessToken = new ArrayList<>();
        appkey = new ArrayList<>();
        secret = new ArrayList<>();
        live = new ArrayList<>();
        replay = new ArrayList<>();
        updateDateTime = new ArrayList<>();

        recyclerView = findViewById(R.id.recyclerView_console);
        // Tells the RecyclerView that changes to its items do not change its own size, so item
        // updates need no relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        myAdapter = new MyAdapter();
        recyclerView.setAdapter(myAdapter);
        // This listener drives paging: it requests the next page when the user reaches the bottom
        // of the loaded rows.
        recyclerView.addOnScrollListener(onScrollListener);

        //dialog
        bottomSheetDialog = new BottomSheetDialog(this);
        // The sheet's view is inflated once here; later taps only toggle the visibility of its
        // rows.
        View view = getLayoutInflater().inflate(R.layout.layout_item_dialog, null);
        tv_dg_hc = view.findViewById(R.id.tv_dg_hc);    //history curve
        tv_dg_hc.setOnClickListener(clickListener);
        tv_dg_hl = view.findViewById(R.id.tv_dg_hl);    //history list
        tv_dg_hl.setOnClickListener(clickListener);
        tv_dg_ht = view.findViewById(R.id.tv_dg_ht);    //history track
        tv_dg_ht.setOnClickListener(clickListener);
        tv_dg_rv = view.findViewById(R.id.tv_dg_rv);    //video
        tv_dg_rv.setOnClickListener(clickListener);
        tv_dg_send = view.findViewById(R.id.tv_dg_send);    //send value
        tv_dg_send.setOnClickListener(clickListener);
        tv_dg_tg = view.findViewById(R.id.tv_dg_tg);    //trigger
        tv_dg_tg.setOnClickListener(clickListener);
        tv_dg_cc = view.findViewById(R.id.tv_dg_cc);    //cancel
        tv_dg_cc.setOnClickListener(clickListener);

        bottomSheetDialog.setContentView(view);

        // The first page is requested only after the adapter and the dialog are ready, because the
        // page result goes straight to notifyDataSetChanged and then to the socket setup.
        requestSensorsData();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_console, menu);
        return true;
    }

    /**
     * The three listed menu items are consumed here without any action; any other id, such as the
     * toolbar's up arrow, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_refresh:
            case R.id.menu_trigger:
            case R.id.menu_deviceMap:
                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the action picked in the bottom sheet for the row at position_global, so it depends on
     * a row tap having set that index first. History curve, history list and track each start
     * their activity with that row's ids and fields, video passes the row's stream fields, send
     * opens an input dialog, and trigger starts TriggerActivity. Only cancel dismisses the sheet;
     * every other action leaves it open behind the new screen or dialog.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            Bundle bundle;
            switch (v.getId()) {
                case R.id.tv_dg_hc:
                    intent = new Intent(ConsoleActivity.this, HistoryActivity.class);
                    bundle = new Bundle();
                    bundle.putString("deviceId", deviceId);
                    bundle.putString("sensorId", sensorId.get(position_global));
                    bundle.putString("sensorName", sensorName.get(position_global));
                    bundle.putString("unit", unit.get(position_global));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case R.id.tv_dg_hl:
                    intent = new Intent(ConsoleActivity.this, ListActivity.class);
                    bundle = new Bundle();
                    bundle.putString("deviceId", deviceId);
                    bundle.putString("sensorId", sensorId.get(position_global));
                    bundle.putString("sensorName", sensorName.get(position_global));
                    bundle.putString("unit", unit.get(position_global));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case R.id.tv_dg_ht:
                    intent = new Intent(ConsoleActivity.this, MapActivity.class);
                    bundle = new Bundle();
                    // The track screen gets both the sensor's own position and the device position
                    // from the Intent, together with the ids and the last update time.
                    bundle.putString("lat", lat.get(position_global));
                    bundle.putString("lng", lng.get(position_global));
                    bundle.putString("mLat", mLat);
                    bundle.putString("mLng", mLng);
                    bundle.putString("deviceId", deviceId);
                    bundle.putString("sensorId", sensorId.get(position_global));
                    bundle.putString("updateDateTime", updateDateTime.get(position_global));
                    bundle.putString("sensorName", sensorName.get(position_global));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case R.id.tv_dg_rv:
                    // The video screen receives the row's accessToken, appkey, secret, live and
                    // replay strings unchanged.
                    intent = new Intent(ConsoleActivity.this, VideoActivity.class);
                    bundle = new Bundle();
                    bundle.putString("accessToken", accessToken.get(position_global));
                    bundle.putString("appkey", appkey.get(position_global));
                    bundle.putString("secret", secret.get(position_global));
                    bundle.putString("live", live.get(position_global));
                    bundle.putString("replay", replay.get(position_global));
                    bundle.putString("sensorName", sensorName.get(position_global));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    break;
                case R.id.tv_dg_send:
                    // For sensor type "8" the input is switched to plain text; for every other
                    // type the layout's own input type stays in place. The confirm button sends
                    // the typed text through sendDeviceWrite, using the deviceNo held at the
                    // moment of the press.
                    View v_dialog = getLayoutInflater().inflate(R.layout.layout_send_value_dialog, null);
                    final EditText editText = v_dialog.findViewById(R.id.editText_dialog);
                    if (sensorType.get(position_global).equals("8")) {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    new MaterialAlertDialogBuilder(ConsoleActivity.this)
                            .setTitle(sensorName.get(position_global))
                            .setView(v_dialog)
                            .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendDeviceWrite(deviceNo, sensorId.get(position_global), editText.getText().toString());
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), null)
                            .show();
                    break;
                case R.id.tv_dg_tg:
                    // Same effect as the bundles above: the extras are put directly on the Intent.
                    intent = new Intent(ConsoleActivity.this, TriggerActivity.class);
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("sensorId", sensorId.get(position_global));
                    startActivity(intent);
                    break;
                case R.id.tv_dg_cc:
                    bottomSheetDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Closing the client with close() uses the normal close code, so its onClose schedules no
     * reconnect, and clearing the field lets the handler's null checks see that the client is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webSocketClient != null) {
            webSocketClient.close();
            webSocketClient = null;
        }

    }

    /**
     * Hides the six action rows but never cancel, so every row tap starts from a sheet that holds
     * only the cancel row and then shows its own set.
     */
    private void viewHide() {
        tv_dg_hc.setVisibility(View.GONE);
        tv_dg_hl.setVisibility(View.GONE);
        tv_dg_ht.setVisibility(View.GONE);
        tv_dg_rv.setVisibility(View.GONE);
        tv_dg_send.setVisibility(View.GONE);
        tv_dg_tg.setVisibility(View.GONE);
    }

    /**
     * Builds the socket address from the websocket_key stored in the "login" preferences, added as
     * the chat query parameter.
     */
    private URI getUri() {
        SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        String websocket_key = sharedPreferences.getString("websocket_key", "");
        return URI.create("wss://ssl.tlink.io/tlink_websocket/?chat=" + websocket_key);
    }

    /**
     * Posts one page request for the current device and passes the answer to callback. The body is
     * built by string concatenation: userId quoted, deviceId and currPage unquoted, and the page
     * size fixed at 20. For example, userId "u1", deviceId 42 and currPage 2 give {"userId":
     * "u1","deviceId":42,"currPage":2,"pageSize":20}. Credentials come from the "login"
     * preferences: the app id goes in the tlinkAppId header and the token is sent as a Bearer
     * Authorization header.
     */
    private void requestSensorsData() {
        SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", "");
        String clientId = sharedPreferences.getString("clientId", "");
        String access_token = sharedPreferences.getString("access_token", "");

        // A new client is created for each request; the call is enqueued, so this method returns
        // before any answer arrives.
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody body = RequestBody.create(mediaType, "{\"userId\": \"" + userId + "\",\"deviceId\":" + deviceId + ",\"currPage\":" + currPage + ",\"pageSize\":20}");
        Request request = new Request.Builder()
                .url("https://api.tlink.io/api/device/getSingleDeviceDatas")
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        client.newCall(request).enqueue(MainActivity.onMainThread(callback));

    }

    /**
     * Runs on the main thread (MainActivity.onMainThread), so the lists change only there; it
     * reports to the handler.
     */
    okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Cleared in both outcomes so that a later scroll can ask again.
            loading = false;
            handler.sendEmptyMessage(103);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            loading = false;
            try {
                // The body can be read only once, so it is parsed straight away into one object.
                JSONObject jsonObject = new JSONObject(response.body().string());

                JSONObject deviceObject = jsonObject.getJSONObject("device");
                // deviceNo is taken again from every page, so the latest page decides the value
                // used for writes.
                deviceNo = deviceObject.getString("deviceNo");

                // The server's currPage replaces the value the scroll listener advanced, keeping
                // the page counter in step with the data actually received.
                currPage = jsonObject.getInt("currPage");
                pages = jsonObject.getInt("pages");
                rowCount = jsonObject.getInt("rowCount");


                // Each sensor appends one entry to every list in the same fixed order. getString
                // throws when a key is absent, which ends the parsing and leads to message 102.
                JSONArray jsonArray = deviceObject.getJSONArray("sensorsList");
                for (int i = 0; i < jsonArray.length(); i++) {

                    iocUrl.add(jsonArray.getJSONObject(i).getString("iocUrl"));
                    sensorName.add(jsonArray.getJSONObject(i).getString("sensorName"));
                    sensorType.add(jsonArray.getJSONObject(i).getString("sensorTypeId"));
                    switcher.add(jsonArray.getJSONObject(i).getString("switcher"));
                    value.add(jsonArray.getJSONObject(i).getString("value"));
                    isAlarm.add(jsonArray.getJSONObject(i).getString("isAlarms"));
                    unit.add(jsonArray.getJSONObject(i).getString("unit"));
                    isLine.add(jsonArray.getJSONObject(i).getString("isLine"));
                    sensorId.add(jsonArray.getJSONObject(i).getString("id"));
                    lat.add(jsonArray.getJSONObject(i).getString("lat"));
                    lng.add(jsonArray.getJSONObject(i).getString("lng"));
                    accessToken.add(jsonArray.getJSONObject(i).getString("accessToken"));
                    appkey.add(jsonArray.getJSONObject(i).getString("appkey"));
                    secret.add(jsonArray.getJSONObject(i).getString("secret"));
                    live.add(jsonArray.getJSONObject(i).getString("live"));
                    replay.add(jsonArray.getJSONObject(i).getString("replay"));
                    updateDateTime.add(jsonArray.getJSONObject(i).getString("updateDate"));

                }

                // Sent only after the whole page has been appended, so the adapter redraws the
                // page in one pass.
                handler.sendEmptyMessage(100);

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure is reported as 102, which leaves this screen for MainActivity.
                handler.sendEmptyMessage(102);
            }

        }
    };

    /**
     * Posts a switch state for one sensor; the result goes to callbackSwitch. In the body, userId
     * and sensorId are unquoted while deviceNo and switcher are quoted, so userId 7, deviceNo
     * "d1", switcher "1" and sensorId 9 give {"userId": 7,"deviceNo": "d1","switcher":
     * "1","sensorId": 9}.
     */
    private void sendSwitchValue(String deviceNo, String sensorId, String switcher) {
        SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", "");
        String clientId = sharedPreferences.getString("clientId", "");
        String access_token = sharedPreferences.getString("access_token", "");
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody body = RequestBody.create(mediaType, "{\"userId\": " + userId + ",\"deviceNo\": \"" + deviceNo + "\",\"switcher\": \"" + switcher + "\",\"sensorId\": " + sensorId + "}");
        Request request = new Request.Builder()
                .url("https://api.tlink.io/api/device/switcherController")
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        // callbackSwitch is enqueued as it is, not through MainActivity.onMainThread, so its
        // methods run on OkHttp's thread; they only post handler messages.
        client.newCall(request).enqueue(callbackSwitch);

    }

    /**
     * Shared by switch and write requests: a flag of "00" posts 105, while any other flag, a
     * missing flag, an unparsable body or a network failure posts 104.
     */
    okhttp3.Callback callbackSwitch = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            handler.sendEmptyMessage(104);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                // getString throws when the flag key is absent, which ends in the catch below and
                // posts 104.
                String flag = jsonObject.getString("flag");
                if (flag.equals("00")) {
                    handler.sendEmptyMessage(105);
                } else {
                    handler.sendEmptyMessage(104);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(104);
            }

        }
    };

    /**
     * Same request shape as sendSwitchValue but with a value field; the text typed by the user
     * goes through JSONObject.quote, which wraps it in quotes and escapes it, so typing a"b sends
     * "a\"b".
     */
    private void sendDeviceWrite(String deviceNo, String sensorId, String value) {
        SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", "");
        String clientId = sharedPreferences.getString("clientId", "");
        String access_token = sharedPreferences.getString("access_token", "");
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        //用户输入的值需转义后再放入JSON
        RequestBody body = RequestBody.create(mediaType, "{\"userId\": " + userId + ",\"deviceNo\": \"" + deviceNo + "\",\"value\": " + JSONObject.quote(value) + ",\"sensorId\": " + sensorId + "}");
        Request request = new Request.Builder()
                .url("https://api.tlink.io/api/device/deviceWrite")
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        // Shares callbackSwitch, so a write produces the same success and failure toasts as a
        // switch change.
        client.newCall(request).enqueue(callbackSwitch);

    }

    /**
     * Created during field initialisation on the main thread, so messages run there. OkHttp
     * callbacks post these codes instead of touching views: 100 page loaded, 101 reconnect socket,
     * 102 parse error, 103 network failure, 104 send failed, 105 send succeeded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            SharedPreferences sharedPreferences = getSharedPreferences("login", Context.MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId", "");
            String clientId = sharedPreferences.getString("clientId", "");

            switch (msg.what) {
                case 100:
                    // Rows are only appended at the end, yet the whole list is redrawn.
                    myAdapter.notifyDataSetChanged();

                    // The socket is opened once, after the first page; later pages reuse it. A page
                    // that arrives after the screen is gone opens none.
                    if (webSocketClient == null && !isDestroyed()) {
                        webSocketClient = new MyWebSocketClient(getUri());
                        webSocketClient.connect();
                    }
                    break;
                // A delayed reconnect that fires after the screen is gone is dropped here.
                // Otherwise the old client is closed with the normal code, so its onClose does not
                // schedule yet another reconnect, and a fresh client connects to a newly built
                // URI.
                case 101:
                    if (isDestroyed()) break;
                    if (webSocketClient != null) {
                        webSocketClient.close();
                        webSocketClient = null;
                    }

                    webSocketClient = new MyWebSocketClient(getUri());
                    webSocketClient.connect();

                    break;
                case 102:
                    Toast.makeText(ConsoleActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
                    // MainActivity in the task, this screen among them.
                    Intent intent = new Intent(ConsoleActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case 103:
                    Toast.makeText(ConsoleActivity.this, getResources().getString(R.string.link_failed), Toast.LENGTH_SHORT).show();
                    break;
                case 104:
                    Toast.makeText(ConsoleActivity.this, getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                    break;
                case 105:
                    Toast.makeText(ConsoleActivity.this, getResources().getString(R.string.send_ok), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    /**
     * getItemCount uses the size of sensorId, and each bind reads the other lists at the same
     * position, so all lists must be the same length before notify calls.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ConsoleActivity.this).inflate(R.layout.layout_item_console, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

            // Icon paths that contain "http" are loaded as they are; any other value is treated as
            // a site-relative path and prefixed with the site host, so "/img/a.png" becomes that
            // host plus "/img/a.png". Both cases crop to the centre and round the corners with an
            // 8-pixel radius.
            if (iocUrl.get(position).contains("http")) {
                Glide.with(ConsoleActivity.this)
                        .load(iocUrl.get(position))
                        .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(8)))
                        .into(holder.image_iocUrl);
            } else {
                Glide.with(ConsoleActivity.this)
                        .load("https://www.tlink.io" + iocUrl.get(position))
                        .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(8)))
                        .into(holder.image_iocUrl);
            }

            //根据状态设置颜色
            //isLine = 0：灰色
            //isLine = 1 && isAlarm = 0：深色
            //isLine = 1 && isAlarm = 1：红色
            if (isLine.get(position).equals("1")) {
                if (isAlarm.get(position).equals("1")) {
                    holder.textView_value.setTextColor(0xfffa5251);
                } else {
                    holder.textView_value.setTextColor(0xff181818);
                }

            } else {
                holder.textView_value.setTextColor(0xff7f7f7f);
            }

            //传感器名称
            holder.textView_sensorName.setText(sensorName.get(position));

            //传感器单位
            holder.textView_unit.setText(unit.get(position));

            //数据更新时间
            holder.textView_udt.setText(updateDateTime.get(position));

            //按传感器类型显示数值、开关或经纬度
            switch (sensorType.get(position)) {
                case "1":
                    holder.spin_kit.setVisibility(View.GONE);
                    holder.textView_value.setVisibility(View.VISIBLE);
                    holder.textView_unit.setVisibility(View.VISIBLE);
                    holder.switch_switcher.setVisibility(View.GONE);
                    holder.textView_value.setText(value.get(position));
                    break;
                case "2":
                    holder.spin_kit.setVisibility(View.GONE);
                    holder.textView_value.setVisibility(View.GONE);
                    // The unit view stays visible here; only its text is cleared, and the value
                    // view is hidden in favour of the switch.
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.VISIBLE);
                    if (switcher.get(position).equals("1")) {
                        holder.switch_switcher.setChecked(true);
                    } else {
                        holder.switch_switcher.setChecked(false);
                    }
                    // By the time the click arrives the switch has already toggled, so isChecked
                    // is the state the user asked for: checked sends "1" and unchecked sends "0".
                    // The spinner shown here goes back to GONE only when the row is bound again,
                    // for example after a push updates it. The position used is the one captured
                    // when the row was bound.
                    holder.switch_switcher.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.spin_kit.setVisibility(View.VISIBLE);
                            if (holder.switch_switcher.isChecked()) {
                                sendSwitchValue(deviceNo, sensorId.get(position), "1");
                            } else {
                                sendSwitchValue(deviceNo, sensorId.get(position), "0");
                            }

                        }
                    });
                    break;
                case "3":
                    holder.spin_kit.setVisibility(View.GONE);
                    holder.textView_value.setVisibility(View.VISIBLE);
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.GONE);
                    // Latitude is cut to 4 characters and longitude to 5, so "30.12345" and
                    // "120.5678" are shown as "30.1 120.5".
                    holder.textView_value.setText(String.format("%4.4s", lat.get(position)) + " " + String.format("%5.5s", lng.get(position)));

                    break;
                case "4":
                    break;
                case "5":
                    holder.spin_kit.setVisibility(View.GONE);
                    holder.textView_value.setVisibility(View.GONE);
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.VISIBLE);
                    // This switch only displays the reported state; making it not clickable keeps
                    // the user from toggling it.
                    holder.switch_switcher.setClickable(false);
                    if (switcher.get(position).equals("1")) {
                        holder.switch_switcher.setChecked(true);
                    } else {
                        holder.switch_switcher.setChecked(false);
                    }
                    break;
                case "6":
                    holder.spin_kit.setVisibility(View.GONE);
                    holder.textView_value.setVisibility(View.VISIBLE);
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.GONE);
                    holder.textView_value.setText(value.get(position));
                    break;
                case "7":
                    break;
                case "8":
                    holder.spin_kit.setVisibility(View.GONE);
                    holder.textView_value.setVisibility(View.VISIBLE);
                    holder.textView_unit.setText("");
                    holder.switch_switcher.setVisibility(View.GONE);
                    holder.textView_value.setText(value.get(position));
                    break;
            }

            // Decides which sheet actions a row offers. Types "1" and "6" get curve, send and
            // trigger; "2" and "5" get curve and trigger; "3" gets track; "7" gets video; "8" gets
            // list, send and trigger. A type of "4", or any type not listed, opens nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch (sensorType.get(position)) {
                        case "1":
                            viewHide();
                            tv_dg_hc.setVisibility(View.VISIBLE);
                            tv_dg_send.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            position_global = position;
                            bottomSheetDialog.show();
                            break;
                        case "2":
                            viewHide();
                            tv_dg_hc.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            position_global = position;
                            bottomSheetDialog.show();
                            break;
                        case "3":
                            viewHide();
                            tv_dg_ht.setVisibility(View.VISIBLE);
                            position_global = position;
                            bottomSheetDialog.show();

                            break;
                        case "4":
                            break;
                        case "5":
                            viewHide();
                            tv_dg_hc.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            position_global = position;
                            bottomSheetDialog.show();
                            break;
                        case "6":
                            viewHide();
                            tv_dg_hc.setVisibility(View.VISIBLE);
                            tv_dg_send.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            position_global = position;
                            bottomSheetDialog.show();
                            break;
                        case "7":
                            viewHide();
                            tv_dg_rv.setVisibility(View.VISIBLE);
                            position_global = position;
                            bottomSheetDialog.show();
                            break;
                        case "8":
                            viewHide();
                            tv_dg_hl.setVisibility(View.VISIBLE);
                            tv_dg_send.setVisibility(View.VISIBLE);
                            tv_dg_tg.setVisibility(View.VISIBLE);
                            position_global = position;
                            bottomSheetDialog.show();
                            break;
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return sensorId.size();
        }

        /**
         * Looks up the row's views once per inflated layout, so binding does not search the view
         * tree again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView image_iocUrl;
            TextView textView_sensorName;
            TextView textView_unit;
            TextView textView_value;
            Switch switch_switcher;
            TextView textView_udt;
            SpinKitView spin_kit;


            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                image_iocUrl = itemView.findViewById(R.id.image_iocUrl);
                textView_sensorName = itemView.findViewById(R.id.textView_sensorName);
                textView_unit = itemView.findViewById(R.id.textView_unit);
                textView_value = itemView.findViewById(R.id.textView_value);
                switch_switcher = itemView.findViewById(R.id.switch_switcher);
                textView_udt = itemView.findViewById(R.id.textView_udt);
                spin_kit = itemView.findViewById(R.id.spin_kit);

            }
        }

    }

    /**
     * Asks for the next page when the last loaded row is fully visible. For example, with rowCount
     * 45, pages 3 and 20 rows loaded, the last fully visible position 19 gives 19 + 1 == 20,
     * currPage 1 is below 3, so page 2 is requested. An empty list (totalItemCount 0) never
     * triggers a request, and once all rowCount rows are present the checks stop.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();

            if (totalItemCount < rowCount && totalItemCount > 0) {
                if (lastVisibleItemPosition + 1 == totalItemCount) {
                    if (currPage < pages && !loading) {
                        // currPage is advanced before the request; the response then sets it to
                        // the page actually returned. No other page is asked while one is loading.
                        loading = true;
                        currPage++;
                        requestSensorsData();
                    }
                }
            }
        }
    };

    /**
     * One instance per connection; the handler creates a new one after each abnormal close.
     */
    private class MyWebSocketClient extends WebSocketClient {
        MyWebSocketClient(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshakeData) {

        }

        @Override
        public void onMessage(final String message) {
            // Pushes arrive on the socket's thread; the rows are changed on the main thread only.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPush(message);
                }
            });
        }

        /**
         * Applies one push to the rows of this device. The first 11 characters of the message time
         * are kept and later joined in front of each sensor's own time to form the displayed
         * update time.
         */
        private void onPush(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String deviceId = jsonObject.getString("deviceId");     //消息推送设备Id
                String timeOrg = jsonObject.getString("time");  //消息推送后台时间(String)
                timeOrg = timeOrg.substring(0, 11);

                if (deviceId.equals(ConsoleActivity.this.deviceId)) {
                    Log.d("------>", "jsonObject:" + jsonObject.toString());
                    JSONArray sensorsPush = jsonObject.getJSONArray("sensorsDates");//传感器列表
                    for (int i = 0; i < sensorsPush.length(); i++) {
                        String value = "";
                        String switcher = "";
                        String lat = "";
                        String gear = "";
                        String string = "";

                        String sensorId = sensorsPush.getJSONObject(i).getString("sensorsId");//传感器Id
                        String time = sensorsPush.getJSONObject(i).getString("times");//数据更新时间
                        // indexOf returns the first matching id, or -1 for a sensor that is not
                        // loaded yet, for example one on a later page; such entries are skipped.
                        int position = ConsoleActivity.this.sensorId.indexOf(sensorId);//判断在列表中的位置
                        if (position >= 0) {

                            String isAlarm = sensorsPush.getJSONObject(i).getString("isAlarm");

                            //判断数据是否发生变化
                            if (isAlarm.length() > 0) {

                                //判断传感器是哪一种类型，提取相应的值
                                try {
                                    value = sensorsPush.getJSONObject(i).getString("value");
                                    if (value.length() > 0) {
                                        ConsoleActivity.this.value.set(position, value);
                                    }
                                } catch (JSONException jsonException) {
                                }
                                try {
                                    switcher = sensorsPush.getJSONObject(i).getString("switcher");
                                    if (switcher.length() > 0) {
                                        ConsoleActivity.this.switcher.set(position, switcher);
                                    }
                                } catch (JSONException jsonException) {
                                }
                                try {
                                    lat = sensorsPush.getJSONObject(i).getString("lat");
                                    if (lat.length() > 0) {
                                        ConsoleActivity.this.lat.set(position, lat);
                                    }
                                } catch (JSONException jsonException) {
                                }
                                try {
                                    String lng = sensorsPush.getJSONObject(i).getString("lng");
                                    if (lng.length() > 0) {
                                        ConsoleActivity.this.lng.set(position, lng);
                                    }
                                } catch (JSONException jsonException) {
                                }
                                try {
                                    gear = sensorsPush.getJSONObject(i).getString("gear");
                                    if (gear.length() > 0) {
                                        ConsoleActivity.this.value.set(position, gear);
                                    }
                                } catch (JSONException jsonException) {
                                }
                                try {
                                    string = sensorsPush.getJSONObject(i).getString("string");
                                    if (string.length() > 0) {
                                        ConsoleActivity.this.value.set(position, string);
                                    }
                                } catch (JSONException jsonException) {
                                }

                                // The row is refreshed only when at least one of these fields
                                // arrived non-empty; an lng on its own changes the list but does
                                // not redraw the row. A refreshed row is also marked as online and
                                // takes the pushed alarm state.
                                if (value.length() > 0 || switcher.length() > 0 || lat.length() > 0 || gear.length() > 0 || string.length() > 0) {
                                    //数据有变化，对数据进行处理
                                    ConsoleActivity.this.updateDateTime.set(position, timeOrg + time);
                                    ConsoleActivity.this.isLine.set(position, "1");
                                    ConsoleActivity.this.isAlarm.set(position, isAlarm);

                                    //更新指定位置的item
                                    myAdapter.notifyItemChanged(position);

                                }

                            }


                        }


                    }
                }
            } catch (JSONException e) {
                // A message that fails to parse is logged and dropped, while any fields already
                // written for earlier sensors in it stay changed.
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d("---code", "" + code);
            // Any close other than a normal one schedules a reconnect after 2000 ms through
            // message 101, which drops the old client and connects a new one.
            if (code != CloseFrame.NORMAL) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(101);
                    }
                }, 2000);
            }
        }

        @Override
        public void onError(Exception ex) {

        }
    }

}
