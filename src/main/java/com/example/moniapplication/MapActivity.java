/*
 * Shows one sensor device's position on a Baidu map and, when the user picks a date range, draws
 * the device's track for that range. onCreate places the device marker from intent extras, and the
 * menu's date-range picker fills startDate and endDate and calls devicePositionData, which posts
 * them to the tlink API. The HTTP callback refills the four shared lists (raw latitudes, raw
 * longitudes, times and converted points) and signals the handler, which clears the map and draws
 * the track with start and end markers. Marker clicks highlight a marker, reverse-geocode its
 * position and slide in an info panel; map clicks reset the icons and slide the panel away.
 */
package com.example.moniapplication;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity{

    private GeoCoder geoCoder;

    /**
     * Raw latitudes and longitudes from the track response, used only for the bounding box that
     * centres and zooms the map; entry i of lats, lngs, times and points all describe the same
     * track point.
     */
    private ArrayList<Double> lats;
    private ArrayList<Double> lngs;
    private ArrayList<String> times;
    /**
     * Track points converted to Baidu coordinates; they feed the polyline and the start and end
     * markers, and marker clicks compare against the first and last of them.
     */
    private ArrayList<LatLng> points;
    private PolylineOptions polylineOptions;
    private Polyline mPolyline;

    /**
     * markerOptions is shared: it first places the device marker and is later moved and re-iconed
     * by the handler to place the start and end markers.
     */
    private MarkerOptions markerOptions;
    private Marker mMarker;
    private Marker marker_start;
    private Marker marker_end;

    private BitmapDescriptor bitmap_gps;
    private BitmapDescriptor bitmap_start;
    private BitmapDescriptor bitmap_end;
    private BitmapDescriptor bitmap_click;

    /**
     * Info panel and its four text fields, which show the clicked marker's device name, address,
     * coordinates and time.
     */
    private RelativeLayout rl_baiduMap;
    private TextView tv_baiduMap_sm;//设备名称
    private TextView tv_baiduMap_geo;//地理位置
    private TextView tv_baiduMap_latLng;//经纬度
    private TextView tv_baiduMap_ut;//更新时间

    private MapView mMapView;// 地图视图
    private BaiduMap mBaiduMap;// 百度地图对象

    private String mLat,mLng;//定位经纬度
    private String lat,lng;//设备经纬度
    private String sensorName;//设备名称
    private String deviceId;//设备编号
    private String sensorId;//传感器编号
    private String updateDateTime;//更新时间
    /**
     * Dates built from the picker as year-month-day strings, read by devicePositionData.
     */
    private String startDate,endDate;
    private LatLng point;//设备经纬度

    /**
     * Reads the extras, styles the map, scales the marker icons, places the device marker at zoom
     * 12 and creates the empty track lists; the extras must be present, since getExtras is used
     * without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Toolbar toolbar = findViewById(R.id.toolbar_map);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setOverflowIcon(getDrawable(R.drawable.ic_menu));

        rl_baiduMap = findViewById(R.id.rl_baiduMap);
        tv_baiduMap_sm = findViewById(R.id.tv_baiduMap_sm);
        tv_baiduMap_geo = findViewById(R.id.tv_baiduMap_geo);
        tv_baiduMap_latLng = findViewById(R.id.tv_baiduMap_latLng);
        tv_baiduMap_ut = findViewById(R.id.tv_baiduMap_ut);

        mMapView = findViewById(R.id.mapView);//找到嵌入的baiduMapView布局
        mMapView.setMapCustomStylePath(getCustomStyleFilePath(this, "custom_map_config.json"));
        mMapView.setMapCustomStyleEnable(true);//百度地图是进行客户化设置
        mMapView.showZoomControls(false);//不显示缩放控件
        mMapView.showScaleControl(false);//不显示比例尺控件
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(false);//不显示定位标记
        //接收传递的intent值
        Bundle extras = getIntent().getExtras();
        mLat = extras.getString("mLat", "");
        mLng = extras.getString("mLng", "");
        lat = extras.getString("lat", "0");
        lng = extras.getString("lng", "0");
        deviceId = extras.getString("deviceId");
        sensorId = extras.getString("sensorId");
        updateDateTime = extras.getString("updateDateTime");
        sensorName = extras.getString("sensorName");
        getSupportActionBar().setTitle(sensorName);
        tv_baiduMap_sm.setText(sensorName);

        // The defaults "0" apply only when a key is missing; a key passed as an empty string falls
        // back to mLat or mLng, and to "0" when those are empty too. For example lat "" with mLat
        // "31.2" gives lat "31.2"; any non-numeric text would make Double.valueOf throw.
        if(lat.equals("")){
            if(mLat.equals("")) lat = "0";
            else lat = mLat;
        }
        if(lng.equals("")) {
            if(mLng.equals("")) lng = "0";
            else lng = mLng;
        }
        point = new LatLng(Double.valueOf(lat), Double.valueOf(lng));
        // One matrix shrinks all four icons to a fifth of their size, so a 100 by 100 pixel
        // drawable becomes 20 by 20.
        Matrix m = new Matrix();
        m.postScale(0.2f, 0.2f);//长和宽放大缩小的比例
        Bitmap bmp_gps = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_marker_gps));
        Bitmap resizeBmp = Bitmap.createBitmap(bmp_gps,0,0, bmp_gps.getWidth(), bmp_gps.getHeight(),m,true);
        bitmap_gps = BitmapDescriptorFactory.fromBitmap(resizeBmp);

        Bitmap bmp_start = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_marker_start));
        Bitmap resizeBmp1 = Bitmap.createBitmap(bmp_start,0,0, bmp_start.getWidth(), bmp_start.getHeight(),m,true);
        bitmap_start = BitmapDescriptorFactory.fromBitmap(resizeBmp1);

        Bitmap bmp_end = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_marker_end));
        Bitmap resizeBmp2 = Bitmap.createBitmap(bmp_end,0,0, bmp_end.getWidth(), bmp_end.getHeight(),m,true);
        bitmap_end = BitmapDescriptorFactory.fromBitmap(resizeBmp2);

        Bitmap bmp_click = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_marker_selected));
        Bitmap resizeBmp3 = Bitmap.createBitmap(bmp_click,0,0, bmp_click.getWidth(), bmp_click.getHeight(),m,true);
        bitmap_click = BitmapDescriptorFactory.fromBitmap(resizeBmp3);

        markerOptions = new MarkerOptions().position(point).icon(bitmap_gps);//添加覆盖物的配置信息
        polylineOptions = new PolylineOptions().width(6).color(0xff1187f7);//设置轨迹配置
        // mMarker is the device marker; map clicks restore its icon, and the handler's map clear
        // removes it once a track is drawn.
        mMarker = (Marker) mBaiduMap.addOverlay(markerOptions);//添加覆盖物
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(point,12));//设置地图中心点以及缩放级别
        mBaiduMap.setOnMarkerClickListener(onMarkerClickListener);
        mBaiduMap.setOnMapClickListener(onMapClickListener);
        lats = new ArrayList<>();
        lngs = new ArrayList<>();
        times = new ArrayList<>();
        points = new ArrayList<>();
        // The panel stays invisible until the first marker click sets alpha to 1; the map-click
        // animations only move it, so after that first click it remains visible wherever it
        // slides.
        rl_baiduMap.setAlpha(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Inflates the toolbar menu whose date item starts the track query.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selection holds two times in milliseconds; Calendar.MONTH counts from zero, so one
        // is added, and days and months are not zero-padded, so the ninth day of the second month
        // gives "-2-9".
        if (item.getItemId() == R.id.menu_map) {
            final MaterialDatePicker<Pair<Long, Long>> materialDatePicker = MaterialDatePicker.Builder.dateRangePicker().build();
            materialDatePicker.addOnPositiveButtonClickListener(
                    new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
                        @Override
                        public void onPositiveButtonClick(Pair<Long, Long> selection) {
                            Calendar calendar =  Calendar.getInstance();
                            calendar.setTimeInMillis(selection.first);//第一个日期
                            startDate = calendar.get(Calendar.YEAR)+ "-" + (calendar.get(Calendar.MONTH)+ 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                            calendar.setTimeInMillis(selection.second);//第二个日期
                            endDate = calendar.get(Calendar.YEAR)+ "-" + (calendar.get(Calendar.MONTH)+ 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                            devicePositionData();
                        }
                    });
            materialDatePicker.show(getSupportFragmentManager(), materialDatePicker.toString());
        }
        // Every item, including the date item, falls through to the superclass, which handles the
        // up arrow enabled in onCreate.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the start and end icons before highlighting the clicked marker, so at most one of
     * those is drawn as selected, then fills the panel and lifts it into view.
     */
    BaiduMap.OnMarkerClickListener onMarkerClickListener = new BaiduMap.OnMarkerClickListener(){
        public boolean onMarkerClick(Marker marker){
            if (marker_start != null){
                marker_start.setIcon(bitmap_start);
            }
            if (marker_end != null){
                marker_end.setIcon(bitmap_end);
            }
            marker.setIcon(bitmap_click);

            // The address arrives later through the geocoder listener, so the address field may
            // briefly show the previous marker's address.
            getGeoCoder(marker.getPosition());//反地理编码
            // Two decimals are kept, so a latitude of 31.2304 shows as 31.23.
            tv_baiduMap_latLng.setText("Latitude："+ String.format("%5.2f",marker.getPosition().latitude)+
                    "  Longitude："+ String.format("%6.2f",marker.getPosition().longitude));
            // With a track loaded, the start marker shows the first time and the end marker the
            // last; any other marker leaves the time field unchanged. Without a track the time
            // passed in the intent is shown.
            if(points.size() > 0){
                if(samePlace(marker.getPosition(), points.get(0))){
                    tv_baiduMap_ut.setText(times.get(0));
                }else if(samePlace(marker.getPosition(), points.get(points.size()-1))){
                    tv_baiduMap_ut.setText(times.get(times.size()-1));
                }
            }else {
                tv_baiduMap_ut.setText(updateDateTime);
            }
            rl_baiduMap.setAlpha(1);
            // Moves the panel 16 pixels above its layout position; returning true marks the click
            // as handled.
            ObjectAnimator oa= ObjectAnimator.ofFloat(rl_baiduMap,"translationY",-16);
            oa.setDuration(200);
            oa.start();
            return true;
        }
    };

    /**
     * Both a plain map click and a click on a point of interest restore every marker's normal icon
     * and slide the panel down by its own height.
     */
    BaiduMap.OnMapClickListener onMapClickListener = new BaiduMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            mMarker.setIcon(bitmap_gps);
            if (marker_start != null){
                marker_start.setIcon(bitmap_start);
            }
            if (marker_end != null){
                marker_end.setIcon(bitmap_end);
            }
            ObjectAnimator oa= ObjectAnimator.ofFloat(rl_baiduMap,"translationY", rl_baiduMap.getHeight());
            oa.setDuration(200);
            oa.start();
        }

        @Override
        public void onMapPoiClick(MapPoi mapPoi) {
            mMarker.setIcon(bitmap_gps);
            if (marker_start != null){
                marker_start.setIcon(bitmap_start);
            }
            if (marker_end != null){
                marker_end.setIcon(bitmap_end);
            }
            ObjectAnimator oa= ObjectAnimator.ofFloat(rl_baiduMap,"translationY", rl_baiduMap.getHeight());
            oa.setDuration(200);
            oa.start();
        }
    };

    //反地理编码（根据坐标点查询地址）
    private void getGeoCoder(LatLng point){
        // One GeoCoder is created on the first marker click and reused; onDestroy destroys it.
        if (geoCoder == null) geoCoder = GeoCoder.newInstance();//创建地理编码检索实例
        // A new listener replaces the previous one on the single geocoder for each request; a null
        // result or any error code shows the not-found string instead of an address.
        OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            }
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    tv_baiduMap_geo.setText(getResources().getString(R.string.no_found));
                }else {
                    tv_baiduMap_geo.setText(reverseGeoCodeResult.getAddress());
                }
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(listener);//设置地理编码检索监听者
        // The reverse lookup searches within 500 metres of the marker's position.
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(point).radius(500));//设置反地理编码位置坐标
    }

    // 设置个性化地图config文件路径
    private String getCustomStyleFilePath(Context context, String customStyleFileName) {
        // Copies the style file from the app's assets folder customConfigDir into the app's
        // private files directory, replacing any earlier copy, and returns the copy's absolute
        // path for the map view.
        String path = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open("customConfigDir/" + customStyleFileName);
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);

            path = context.getFilesDir().getAbsolutePath();
            File file = new File(path + "/" + customStyleFileName);
            // The old copy is deleted first so each launch writes the asset's current contents.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            outputStream.write(b);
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

                // Null is returned only when closing a stream fails; a failed copy is logged and
                // still yields the built path.
                return null;
            }
        }

        return path + "/" + customStyleFileName;
    }

    //设备定位信息
    private void devicePositionData(){
        // Credentials come from the "login" preferences and default to empty strings when absent.
        SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);//sp存储对象
        String userId = sharedPreferences.getString("userId", "");
        String clientId = sharedPreferences.getString("clientId", "");
        String access_token = sharedPreferences.getString("access_token","");
        OkHttpClient client = new OkHttpClient();
        // userId, deviceId and sensorId are written unquoted, as JSON numbers, while the dates are
        // quoted and padded to the first and last second of their days, so the range covers both
        // whole end days.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "{\"userId\":"+userId+",\"deviceId\":"+deviceId+",\"sensorId\":"+sensorId+",\"startDate\":\""+ startDate + " 00:00:00\",\"endDate\":\""+endDate + " 23:59:59\"}");
        Request request = new Request.Builder()
                .url("https://api.tlink.io/api/device/devicePositionData")
                .post(body)
                .addHeader("tlinkAppId", clientId)
                .addHeader("Authorization", "Bearer " + access_token)
                .build();
        // The call runs asynchronously; results return through callback and then the handler.
        client.newCall(request).enqueue(MainActivity.onMainThread(callback));
    }

    private okhttp3.Callback callback = new okhttp3.Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            // Delivered on the main thread (MainActivity.onMainThread); results go through the
            // handler. 100 means track ready, 101 means request failed, 102 means no data.
            handler.sendEmptyMessage(101);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                // A body that is not JSON, or lacks dataList, throws JSONException and ends as the
                // no-data message.
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray dataList = jsonObject.getJSONArray("dataList");
                // The lists are emptied before the length check, so an empty or failed result
                // never leaves the previous track's data mixed with new entries.
                lats.clear();
                lngs.clear();
                times.clear();
                points.clear();
                if (dataList.length() == 0) {
                    handler.sendEmptyMessage(102);
                    return;
                }
                // Each entry must have originalLat, originalLng and time; a missing key throws
                // JSONException. Only the converted point goes into points, while lats and lngs
                // keep the raw values.
                for(int i=0;i<dataList.length();i++) {
                    lats.add(dataList.getJSONObject(i).getDouble("originalLat"));
                    lngs.add(dataList.getJSONObject(i).getDouble("originalLng"));
                    times.add(dataList.getJSONObject(i).getString("time"));
                    LatLng point = new LatLng(lats.get(i), lngs.get(i));//WGS84坐标系
                    //将GPS设备采集的原始GPS坐标转换成百度坐标系
                    CoordinateConverter converter= new CoordinateConverter();
                    converter.from(CoordinateConverter.CoordType.GPS);
                    converter.coord(point);
                    points.add(converter.convert());
                }
                handler.sendEmptyMessage(100);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(102);
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 100 draws the track from the shared lists, 101 and 102 only show a
            // toast and leave the map as it is.
            switch (msg.what) {
                case 100:
                    // A track that arrives after the screen is gone is not drawn.
                    if (isDestroyed()) break;
                    // Clearing removes every overlay, including the device marker and any earlier
                    // track, before the new track is added.
                    mBaiduMap.clear();
                    // distance is one tenth of the diagonal of the track's bounding box, in metres.
                    // For a 60,000 m diagonal, distance is 6,000, which getZoom maps to level 11.
                    double distance = DistanceUtil.getDistance(new LatLng(Collections.max(lats), Collections.max(lngs)), new LatLng(Collections.min(lats), Collections.min(lngs))) / 10;
                    // The centre is the midpoint of the raw bounding box; for latitudes 30.0 to
                    // 31.0 the centre latitude is 30.5.
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng((Collections.min(lats)+Collections.max(lats))/2,(Collections.min(lngs)+Collections.max(lngs))/2) , getZoom(distance)));//更新范围
                    // The same polyline options are reused, so setting points replaces the
                    // previous track's points.
                    polylineOptions.points(points);
                    mPolyline = (Polyline) mBaiduMap.addOverlay(polylineOptions);//设置轨迹数据
                    // The start marker goes on the first converted point and the end marker on the
                    // last; with a single point both markers share one position.
                    markerOptions.position(points.get(0)).icon(bitmap_start);
                    marker_start = (Marker) mBaiduMap.addOverlay(markerOptions);//添加覆盖物
                    markerOptions.position(points.get(points.size()-1)).icon(bitmap_end);
                    marker_end = (Marker) mBaiduMap.addOverlay(markerOptions);
                    break;
                case 101:
                    Toast.makeText(MapActivity.this, getResources().getString(R.string.query_fail), Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(MapActivity.this, getResources().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * The map view must follow the activity's resume and pause so its rendering starts and stops
     * with the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases the map view and, if a marker was ever clicked, the geocoder.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (geoCoder != null) {
            geoCoder.destroy();
        }
    }

    // Markers are matched to track points by their coordinates, not by object.
    private static boolean samePlace(LatLng a, LatLng b) {
        // Exact equality suffices because the start and end markers were placed at these very
        // coordinates; a marker elsewhere matches neither.
        return a.latitude == b.latitude && a.longitude == b.longitude;
    }

    /**
     * Maps a distance in metres to a Baidu zoom level, where larger distances give lower, wider
     * levels; 30,000 falls in the range above 25,000 and up to 50,000 and yields 8, and 10,000
     * exactly yields 11 because each upper bound is inclusive.
     */
    private float getZoom(double length) {
        float level;
        // The ranges are open at the bottom, so a length of exactly 5000 matches none of them and
        // takes the default 12, as does NaN.
        if(length < 5000){
            level = 12;
        }else if(5000<length && length<=10000){
            level = 11;
        }else if(10000<length && length<=20000){
            level = 10;
        }else if(20000<length && length<=25000){
            level = 9;
        }else if(25000<length && length<=50000){
            level = 8;
        }else if(50000<length && length<=100000){
            level = 7;
        }else if(100000<length && length<=200000){
            level = 6;
        }else if(200000<length && length<=500000){
            level = 5;
        }else if(500000<length){
            level = 4;
        }else{
            level = 12;//默认是12级
        }
        return level;
    }
}
