/*
 * Shows the user's devices as markers on a map and, when one is tapped, slides up a panel with its
 * name, date, address and a horizontal list of its sensor readings. The device list is fetched
 * page by page over HTTP. The callback appends each page to parallel lists and marker options, and
 * the main-thread handler then either asks for the next page or, after the last one, draws every
 * marker and fits the camera to their bounding box. A marker tap finds the device's position in
 * the marker list and starts a reverse geocode for its address. After a short slide animation it
 * requests that device's sensors, whose parallel arrays feed the adapter.
 */
package com.example.moniapplication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends Fragment {

    /**
     * Marker icons, built once in onActivityCreated by scaling drawables to a fifth: online and
     * normal, offline, alarm, and the highlight used for the tapped marker.
     */
    private BitmapDescriptor bitmap,bitmap_off,bitmap_alarm,bitmap_selected;
    /**
     * Icon the tapped marker had before it was highlighted; it is put back on the next tap on a
     * marker, the map or a point of interest.
     */
    private BitmapDescriptor bitmapDescriptor_old;
    /**
     * Last tapped marker, kept so its highlight can be undone; it is never reset to null.
     */
    private Marker marker_old;
    /**
     * Marker options for all devices across all pages, added to the map in one call once the last
     * page has arrived.
     */
    private List<OverlayOptions> options = new ArrayList<>();
    /**
     * Overlays returned by addOverlays in the same order as options, so indexOf on this list gives
     * a device's position in the per-device lists.
     */
    private List<Overlay> markers = new ArrayList<>();
    private Context context;
    private BaiduMap mBaiduMap;
    private GeoCoder geoCoder;
    private MapView mMapView;
    private RelativeLayout rl_map;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private TextView tv_map_dm,tv_map_geo,tv_map_ut;
    /**
     * Parallel per-device lists in fetch order, appended to by callback for every device on every
     * page.
     */
    private ArrayList<String> deviceName,createDate,isAlarms,isLine,deviceId;
    /**
     * Parallel per-sensor arrays for the selected device, replaced as a set on each sensor reply;
     * a null sensorName makes the adapter show no items.
     */
    private String[] sensorName,value,switcher,unit,isSLine,isSAlarms,sensorType,lat,lng,updateDate;
    /**
     * Set by the marker click and read again when the slide animation ends, to pick the device
     * whose sensors are requested.
     */
    private int index;
    private ArrayList<Double> lats,lngs;
    /**
     * Page to request next; each reply overwrites it with the page it carried, and the handler
     * then adds one.
     */
    private int currPage = 1;
    private int pages,rowCount;
    /**
     * Runs on OkHttp's worker thread, so it only fills lists and posts message codes; the handler
     * does all view work.
     */
    private okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.sendEmptyMessage(102);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
            try {
                // Any missing key makes getJSONArray, getInt or getString throw JSONException,
                // which is reported as message 101.
                JSONObject object = new JSONObject(response.body().string());
                JSONArray array = object.getJSONArray("dataList");
                currPage = object.getInt("currPage");
                pages = object.getInt("pages");
                rowCount = object.getInt("rowCount");
                for (int i = 0; i < array.length(); i++) {
                    deviceName.add(array.getJSONObject(i).getString("deviceName"));
                    createDate.add(array.getJSONObject(i).getString("createDate"));
                    String isAlarm = array.getJSONObject(i).getString("isAlarms");
                    String isLine1 = array.getJSONObject(i).getString("isLine");
                    isAlarms.add(isAlarm);
                    isLine.add(isLine1);

                    deviceId.add(array.getJSONObject(i).getString("id"));
                    double latA = 0,lngA = 0;
                    // Empty lat or lng strings leave both at 0. lats and lngs, which only bound the
                    // view, get the devices that have coordinates.
                    if (!array.getJSONObject(i).getString("lat").equals("") && !array.getJSONObject(i).getString("lng").equals(""))
                    {
                        latA = array.getJSONObject(i).getDouble("lat");
                        lngA = array.getJSONObject(i).getDouble("lng");
                        lats.add(latA);
                        lngs.add(lngA);
                    }
                    LatLng ll = new LatLng(latA,lngA);
                    // Option chosen by the two flags: isLine "0" gives the offline icon; isLine
                    // "1" gives the normal icon when isAlarms is "0" and the alarm icon otherwise.
                    if(isLine1.equals("0"))  options.add(new MarkerOptions().position(ll).icon(bitmap_off));  //未连接离线
                    if(isLine1.equals("1"))  //上线
                    if(isAlarm.equals("0"))   options.add(new MarkerOptions().position(ll).icon(bitmap)); //正常
                    else     options.add(new MarkerOptions().position(ll).icon(bitmap_alarm));//异常
                }
                // Posted once per page, so the handler decides whether more pages follow.
                handler.sendEmptyMessage(100);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(101);
            }
        }
    };
    /**
     * Created without an explicit looper, so it handles messages on the thread that builds the
     * fragment, which lets the network callbacks hand their results to the views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply that comes after the fragment has left its activity has nothing to show.
            if (!isAdded()) return;
            switch (msg.what)
            {
                case 100:
                    Log.d("------->","page:"+currPage);
                    // Paging trace with pages = 3: reply 1 sets currPage to 1, this makes it 2 and
                    // fetches; reply 2 leads to 3 and a fetch; reply 3 leads to 4, which exceeds
                    // 3, so the markers are drawn.
                    ++currPage;
                    if(currPage<=pages)
                    {
                        getDevices();
                    }
                    else {
                        // The clear removes any markers already on the map before all collected
                        // options are added together.
                        mBaiduMap.clear();
                        markers = mBaiduMap.addOverlays(options);
                        // Collections.max and min need a non-empty list: without any device that
                        // has coordinates, the view is left as it is.
                        if (lats.isEmpty()) break;
                        // Opposite corners of the bounding box of every device that has
                        // coordinates.
                        LatLng ll1 = new LatLng(Collections.max(lats),Collections.max(lngs));
                        LatLng ll2 = new LatLng(Collections.min(lats),Collections.min(lngs));
                        // The corner-to-corner distance is divided by ten before choosing a zoom;
                        // a diagonal of 60000 gives 6000, which getZoom turns into level 11.
                        double distance = DistanceUtil.getDistance(ll1,ll2) / 10.0;
                        // Centre is the midpoint of the box, e.g. latitudes 30 and 32 give 31.
                        LatLng ll = new LatLng((Collections.min(lats)+Collections.max(lats))/2,(Collections.min(lngs)+Collections.max(lngs))/2);
                        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(ll,getZoom(distance))); //设置中心点经纬度
                    }
                    break;
                case 101:
                    // Message 101 means the device reply could not be read as the expected JSON.
                    Toast.makeText(getActivity(),getResources().getString(R.string.no_device),Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(getActivity(),getResources().getString(R.string.link_failed),Toast.LENGTH_SHORT).show();
                    break;

                // Codes 200 to 202 report the outcome of the single-device sensor request.
                case 200:
                    adapter.notifyDataSetChanged();
                    break;
                case 201:
                    // Clearing sensorName makes getItemCount return 0, so the list no longer shows
                    // the previous device's sensors.
                    sensorName = null;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(context,getResources().getString(R.string.link_failed),Toast.LENGTH_SHORT).show();
                    break;
                case 202:
                    sensorName = null;
                    adapter.notifyDataSetChanged();
                    Toast.makeText(context,getResources().getString(R.string.no_data),Toast.LENGTH_SHORT).show();
                    // On an unreadable sensor reply the app returns to MainActivity; CLEAR_TOP
                    // removes the activities stacked above it.
                    Intent intent_pointer = new Intent(getActivity(), MainActivity.class);
                    intent_pointer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//关闭当前页面并返回
                    startActivity(intent_pointer);
                    break;
            }

        }
    };

    private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Undo the earlier highlight first, so at most one marker shows the selected icon.
            if (marker_old!=null)
            {
                marker_old.setIcon(bitmapDescriptor_old);
            }
            marker_old = marker;
            // The icon must be saved before the next setIcon, or the stored "old" icon would be
            // the highlight itself.
            bitmapDescriptor_old = marker.getIcon();

            marker.setIcon(bitmap_selected);
            // Works because markers keeps the order of options, which matches the per-device
            // lists.
            index = markers.indexOf(marker);
            tv_map_dm.setText(deviceName.get(index));
            tv_map_ut.setText(createDate.get(index));
            //获取地址（反地理编码）
            getGeoCoder(marker.getPosition());
            // The panel starts fully transparent in onActivityCreated and only becomes visible on
            // the first marker tap.
            rl_map.setAlpha(1);
            // Moves the panel 16 pixels up over 200 ms to show it.
            ObjectAnimator animator = ObjectAnimator.ofFloat(rl_map,"translationY",-16); //稍微显示一下rl_map
            animator.setDuration(200);
            // The sensor request starts only after the animation ends and uses index as it is at
            // that time.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    //进行了该动画自动请求数据服务器
                    requestSensorsData(deviceId.get(index));
                }
            });
            animator.start();
            // Returning true marks the tap as handled by this listener.
            return true;
        }
    };
    private BaiduMap.OnMapClickListener onMapClickListener = new BaiduMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            // A tap on empty map removes the highlight and slides the panel down by its own
            // height, out of view.
            if (marker_old!=null)
            {
                marker_old.setIcon(bitmapDescriptor_old);
            }
            ObjectAnimator animator = ObjectAnimator.ofFloat(rl_map,"translationY",rl_map.getHeight());
            animator.setDuration(200);
            animator.start();
        }

        @Override
        public void onMapPoiClick(MapPoi mapPoi) {
            if (marker_old!=null)
            {
                marker_old.setIcon(bitmapDescriptor_old);
            }
            ObjectAnimator animator = ObjectAnimator.ofFloat(rl_map,"translationY",rl_map.getHeight());
            animator.setDuration(200);
            animator.start();
        }
    };
    /**
     * Parses the selected device's sensor list into the parallel arrays and reports 200 or 202; a
     * network failure reports 201.
     */
    private okhttp3.Callback callback_sd = new okhttp3.Callback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
            handler.sendEmptyMessage(201);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

            try {
                JSONObject object = new JSONObject(response.body().string());
                JSONObject device = object.getJSONObject("device");
                JSONArray sensorsList = device.getJSONArray("sensorsList");
                // All ten arrays share the sensor count as their length, so the adapter can index
                // every one by position; an empty sensor list gives zero items.
                sensorName = new String[sensorsList.length()];
                value = new String[sensorsList.length()];
                switcher = new String[sensorsList.length()];
                unit = new String[sensorsList.length()];
                isSLine = new String[sensorsList.length()];
                isSAlarms = new String[sensorsList.length()];
                sensorType = new String[sensorsList.length()];
                lat = new String[sensorsList.length()];
                lng = new String[sensorsList.length()];
                updateDate = new String[sensorsList.length()];
                for (int i = 0; i < sensorsList.length(); i++) {
                    sensorName[i] = sensorsList.getJSONObject(i).getString("sensorName");
                    switcher[i] = sensorsList.getJSONObject(i).getString("switcher");
                    value[i] = sensorsList.getJSONObject(i).getString("value");
                    isSAlarms[i] = sensorsList.getJSONObject(i).getString("isAlarms");
                    unit[i] = sensorsList.getJSONObject(i).getString("unit");
                    isSLine[i] = sensorsList.getJSONObject(i).getString("isLine");
                    sensorType[i] = sensorsList.getJSONObject(i).getString("sensorTypeId");
                    lat[i] = sensorsList.getJSONObject(i).getString("lat");
                    lng[i] = sensorsList.getJSONObject(i).getString("lng");
                    updateDate[i] = sensorsList.getJSONObject(i).getString("updateDate");

                }
                handler.sendEmptyMessage(200);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(202);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取Context
        context = getActivity();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.layout_fragment_map,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These lists must exist before getDevices, because the network callback appends to
        // them.
        deviceName = new ArrayList<>();
        createDate = new ArrayList<>();
        isAlarms = new ArrayList<>();
        isLine = new ArrayList<>();
        deviceId = new ArrayList<>();
        lats = new ArrayList<>();
        lngs = new ArrayList<>();

        //获取地图控件引用
        mMapView = Objects.requireNonNull(getActivity()).findViewById(R.id.mapView_fm);

        //将assets中的个性化地图数据文件复制到files目录下，并使用该文件
        mMapView.setMapCustomStylePath(getCustomStyleFilePath(getActivity(),"custom_map_config.json"));
        // The style is read from the file that getCustomStyleFilePath has just copied out of the
        // assets.
        mMapView.setMapCustomStyleEnable(true);

        mMapView.showZoomControls(false);  //隐藏缩放控件
        mMapView.showScaleControl(false);

        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(false);
        //自定义图标
        //建立Matrix
        Matrix matrix = new Matrix();
        // Scales both axes to 0.2, so a 100 by 100 pixel drawable becomes a 20 by 20 marker.
        matrix.postScale(0.2f,0.2f);
        Bitmap bitmap_original; //原图
        Bitmap bitmap_cut;  //缩放后的图
        bitmap_original = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_marker_on));  //正常

        // The matrix is applied to the whole source bitmap, and filtering is turned on to smooth
        // the scaled-down image.
        bitmap_cut = Bitmap.createBitmap(bitmap_original, 0, 0,bitmap_original.getWidth(), bitmap_original.getHeight(), matrix, true);
        bitmap = BitmapDescriptorFactory.fromBitmap(bitmap_cut);

        bitmap_original = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_marker_off));  //离线
        bitmap_cut = Bitmap.createBitmap(bitmap_original, 0, 0,bitmap_original.getWidth(), bitmap_original.getHeight(), matrix, true);
        bitmap_off = BitmapDescriptorFactory.fromBitmap(bitmap_cut);

        bitmap_original = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_marker_alarm));  //报警
        bitmap_cut = Bitmap.createBitmap(bitmap_original, 0, 0,bitmap_original.getWidth(), bitmap_original.getHeight(), matrix, true);
        bitmap_alarm = BitmapDescriptorFactory.fromBitmap(bitmap_cut);

        Bitmap bitmap_selected_original = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_marker_selected));  //选中
        Bitmap bitmap_selected_cut = Bitmap.createBitmap(bitmap_selected_original, 0, 0,bitmap_selected_original.getWidth(), bitmap_selected_original.getHeight(), matrix, true);
        bitmap_selected = BitmapDescriptorFactory.fromBitmap(bitmap_selected_cut);

        // Marker taps select a device; map and point-of-interest taps hide the panel.
        mBaiduMap.setOnMarkerClickListener(markerClickListener);  //监听Marker的点击事件；
        mBaiduMap.setOnMapClickListener(onMapClickListener);  //监听地图点击事件


        // The panel, sensor list and text views are looked up through the activity rather than
        // through this fragment's inflated view.
        rl_map = getActivity().findViewById(R.id.rl_map);

        recyclerView = getActivity().findViewById(R.id.rv_map);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads the sensor arrays directly and shows nothing until a sensor reply has
        // arrived.
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);


        tv_map_dm = getActivity().findViewById(R.id.tv_map_dm);
        tv_map_geo = getActivity().findViewById(R.id.tv_map_geo);
        tv_map_ut = getActivity().findViewById(R.id.tv_map_ut);

        // Starts the paged device fetch at page 1; the lists above must already exist because the
        // callback appends to them.
        getDevices();
        rl_map.setAlpha(0);  //变得完全透明
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    private void getDevices()
    {
        // Credentials come from the "login" preferences; a missing key is sent as an empty string.
        SharedPreferences sp_device = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = sp_device.getString("userId", "");
        String clientId = sp_device.getString("clientId", "");
        String access_token = sp_device.getString("access_token", "");

        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        // With userId "u1" on page 2 the body is {"userId": "u1","currPage":2,"pageSize":50};
        // quote adds the quotes and escapes special characters.
        RequestBody requestBody = RequestBody.create(mediaType, "{\"userId\": " + JSONObject.quote(userId) + ",\"currPage\":" + currPage + ",\"pageSize\":50}");
        Request request = new Request.Builder()
                .url("https://api.tlink.io/api/device/getDevices")
                .post(requestBody)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        // Asynchronous, so this returns at once and callback receives the reply on a worker
        // thread.
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Copies an asset from customConfigDir into the app's files directory under the same name and
     * returns the copy's absolute path, which the map view loads as its style.
     */
    private String getCustomStyleFilePath(Context context, String customStyleFileName) {
        String targetDirPath = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open("customConfigDir" + "/" + customStyleFileName);
            // The buffer is sized from available() and filled with one read call.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            targetDirPath = context.getFilesDir().getAbsolutePath();
            File targetFile = new File(targetDirPath + "/" + customStyleFileName);
            // Any earlier copy is deleted and recreated, so the asset's current contents always
            // replace it.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            targetFile.createNewFile();
            outputStream = new FileOutputStream(targetFile);
            outputStream.write(buffer);
        } catch (IOException e) {
            Log.e("CustomMapDemo", "Copy custom style file failed", e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e("CustomMapDemo", "Close stream failed", e);
                // The method returns null only when closing a stream fails.
                return null;
            }
        }
        return targetDirPath + "/" + customStyleFileName;
    }
    /**
     * One GeoCoder is created on the first call and reused; onDestroy destroys it.
     */
    private void getGeoCoder(LatLng latLng)
    {
        // 创建地理编码检索实例
        if (geoCoder == null) geoCoder = GeoCoder.newInstance();
        // 发起反地理编码请求(经纬度->地址信息)
        //通过setOnGetGeoCodeResultListener监听函数，接收地理编码及反地理编码结果  ；  ReverseGeoCodeOption(反地理编码参数配置对象)
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            }
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // A null result or any error code shows the "not found" text in place of an
                // address.
                if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    //没有检索到相关数据
                    tv_map_geo.setText(getResources().getString(R.string.no_found));
                    return;
                }
                else {
                    tv_map_geo.setText(reverseGeoCodeResult.getAddress());
                    }
            }
        });
        // Asks for the address within 500 of the tapped marker's position; the listener above,
        // replaced on each call, receives the answer.
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng).radius(500) );
    }

    //根据距离选择地图缩放级别
    private float getZoom(double length)
    {
        // The distance passed in is the box diagonal divided by ten: 3000 gives 12, 8000 gives 11
        // and 600000 gives 4, so larger spreads zoom further out.
        if (length < 5000)
        {
            return 12;
        }
        else if (5000 < length && length <= 10000 )
        {
            return 11;
        }
        else if (10000 < length && length <= 20000 )
        {
            return 10;
        }
        else if (20000 < length && length <= 25000 )
        {
            return 9;
        }
        else if (25000 < length && length <= 50000 )
        {
            return 8;
        }
        else if (50000 < length && length <= 100000)
        {
            return 7;
        }
        else if (100000 < length && length <= 200000)
        {
            return 6;
        }
        else if (200000 < length && length <= 500000)
        {
            return 5;
        }
        else if (500000 < length)
        {
            return 4;
        }
        else
        {
            // Only a length of exactly 5000, or NaN, fails every test above and ends here.
            return 12;
        }
    }

    /**
     * Draws one horizontal item per sensor of the selected device from the parallel arrays that
     * callback_sd fills.
     */
    private class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>
    {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            //每一个子项的布局
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_map,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            holder.tv_map_sn.setText(sensorName[position]);
            int displayMode;
            // Maps the sensor type id to a display mode; ids other than 1, 2, 3, 5, 6 and 8 get -1
            // and show "--".
            switch (sensorType[position])
            {
                case "1":
                    displayMode = 0;
                    break;
                case "2":
                    displayMode = 1;
                    break;
                case "5":
                    displayMode = 2;
                    break;
                case "6":
                    displayMode = 3;
                    break;
                case "8":
                    displayMode = 4;
                    break;
                case "3":
                    displayMode = 5;  //GPS
                    break;
                default:
                    displayMode = -1;
                    break;
            }
            switch (displayMode)
            {
                case 0:
                    holder.tv_map_sv.setText(value[position]);
                    holder.tv_map_su.setText(unit[position]);
                    break;
                case 1:
                    holder.tv_map_sv.setText(switcher[position]);
                    holder.tv_map_su.setText("");
                    break;
                case 2:
                    holder.tv_map_sv.setText(switcher[position]);
                    holder.tv_map_su.setText("");
                    break;
                case 3:
                    holder.tv_map_sv.setText(value[position]);
                    holder.tv_map_su.setText("");
                    break;
                case 4:
                    holder.tv_map_sv.setText(value[position]);
                    holder.tv_map_su.setText("");
                    break;
                case 5:
                    // Precision cuts and width pads each coordinate string, so lat "31.2304" and
                    // lng "121.4737" are shown as "31/121".
                    holder.tv_map_sv.setText(String.format("%2.2s",lat[position])+"/"+String.format("%3.3s",lng[position]));
                    holder.tv_map_su.setText("");
                    break;
                default:
                    holder.tv_map_sv.setText("--");
                    holder.tv_map_su.setText("");
                    break;
            }
            // Online with an alarm is red, online without one is green, and any other isLine value
            // is grey.
            if (isSLine[position].equals("1") ) {
                if (isSAlarms[position].equals("1"))  holder.tv_map_sv.setTextColor(0xfffa5251);
                else  holder.tv_map_sv.setTextColor(0xff08c261);
            } else holder.tv_map_sv.setTextColor(0xff7f7f7f);
            //update time
            if(position == 0) tv_map_ut.setText(updateDate[0]);

        }


        @Override
        public int getItemCount() {
            // Zero items until the first sensor reply arrives, and again after a failed one.
            if (sensorName == null) return 0;   //不显示任何东西
            else return sensorName.length;
        }

        /**
         * Holds the item's sensor name, value and unit views so binding does not look them up
         * again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder{

            TextView tv_map_sn,tv_map_sv,tv_map_su;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                tv_map_sn = itemView.findViewById(R.id.tv_map_sn);
                tv_map_sv = itemView.findViewById(R.id.tv_map_sv);
                tv_map_su = itemView.findViewById(R.id.tv_map_su);
            }
        }
    }


    /**
     * Fetches the sensors of one device for the tapped marker; the reply is parsed by callback_sd.
     */
    private void requestSensorsData(String deviceId)
    {
        SharedPreferences sp_device = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String userId = sp_device.getString("userId", "");
        String clientId = sp_device.getString("clientId", "");
        String access_token = sp_device.getString("access_token", "");
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType mediaType = MediaType.parse("text/plain");
        // The device id goes into the body without quotes, so id 42 gives "deviceId":42; one page
        // of up to 64 sensors is requested.
        RequestBody requestBody = RequestBody.create(mediaType, "{\"userId\": " + JSONObject.quote(userId) + ",\"deviceId\":" + deviceId+ ",\"currPage\":1,\"pageSize\":64}");
        Request request = new Request.Builder()
                .url("https://api.tlink.io/api/device/getSingleDeviceDatas")
                .post(requestBody)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        // Unlike getDevices, the callback is passed through MainActivity.onMainThread before it is
        // enqueued.
        okHttpClient.newCall(request).enqueue(MainActivity.onMainThread(callback_sd));
    }


    @Override
    public void onResume() {
        super.onResume();
        // The map view has its own lifecycle and must be resumed and paused together with the
        // fragment.
        mMapView.onResume();//实现地图生命周期管理
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();//实现地图生命周期管理
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //实现地图生命周期管理
        if (mMapView!=null) {
            mMapView.onDestroy();
        }
        // The geocoder exists only after a marker has been tapped, so it is destroyed only if it
        // was created.
        if (geoCoder!=null) {
            geoCoder.destroy();
        }
    }
}
